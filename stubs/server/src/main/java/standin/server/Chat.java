// Stand-in for the app's backend server: the chat endpoints (served under /chat/), answered from the Model.
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import standin.server.Model.Message;
import standin.server.Model.User;

import static standin.server.Json.obj;

/** Handlers of the chat base URL: check.php (its five forms), dialogs.php, messages.php, send.php. */
final class Chat {
    private static final int PAGE = 50;
    static final Set<String> PATHS = Set.of("chat/check.php", "chat/dialogs.php", "chat/messages.php", "chat/send.php");
    private final Model m;

    Chat(Model m) {
        this.m = m;
    }

    Resp handle(Req r, User me) {
        switch (r.path) {
            case "chat/check.php": return check(r, me);
            case "chat/dialogs.php": return dialogs(r, me);
            case "chat/messages.php": return messages(r, me);
            case "chat/send.php": return send(r, me);
            default: return null;
        }
    }

    Model.Chat chatOf(Req r, User me) {
        Model.Chat c = m.chats.get(r.i("chat_id", 0));
        return c != null && (c.a == me.id || c.b == me.id) ? c : null;
    }

    int unread(Model.Chat c, int uid) {
        int n = 0;
        for (Message x : c.messages) if (!x.deleted && x.user != uid && x.read < 4) n++;
        return n;
    }

    void markRead(Model.Chat c, int uid) {
        for (Message x : c.messages) if (x.user != uid) x.read = 4;
    }

    Resp check(Req r, User me) {
        boolean en = Api.en(r);
        if (r.has("chat_id")) {
            Model.Chat c = chatOf(r, me);
            if (c == null) return Resp.json(obj("error", en ? "No such dialog" : "Диалог не найден"));
            if ("yes".equals(r.p("delete"))) {
                c.deletedFor.add(me.id);
                markRead(c, me.id);
                return Resp.json(obj("delete", 1));
            }
            int state = r.i("state", 0);
            c.state.put(me.id, state);
            if (state == 2) markRead(c, me.id);
            return Resp.json(obj("state", state));
        }
        if (r.has("blocked")) {
            me.allowMessages = r.i("blocked", 0) != 1;
            return Resp.json(obj("status", "OK", "blocked", me.allowMessages ? 0 : 1));
        }
        if (r.has("only")) {
            me.onlyFollowing = r.i("only", 0) == 1;
            return Resp.json(obj("status", "OK", "only", me.onlyFollowing ? 1 : 0));
        }
        if (r.has("clear")) {
            for (Model.Chat c : m.chats.values()) if (c.a == me.id || c.b == me.id) markRead(c, me.id);
            return Resp.json(obj("status", "OK", "cnt", 0));
        }
        if (r.has("uid")) {
            User u = m.user(r.i("uid", 0));
            if (u == null || u == me) return Resp.json(obj("error", en ? "No such user" : "Пользователь не найден"));
            String refuse = refusal(en, me, u);
            if (refuse != null) return Resp.json(obj("error", refuse));
            Model.Chat c = m.chatBetween(me.id, u.id, true);
            return Resp.json(obj("chat_id", c.id, "uid", me.id));
        }
        int cnt = 0;
        for (Model.Chat c : m.chats.values())
            if ((c.a == me.id || c.b == me.id) && !c.deletedFor.contains(me.id)) cnt += unread(c, me.id);
        Map<String, Object> o = obj("uid", me.id, "cnt", cnt, "is_user", true);
        if (me.verify) o.put("verify", true);
        return Resp.json(o);
    }

    /** Why me may not write to u, or null. */
    String refusal(boolean en, User me, User u) {
        if (m.blockType(u.id, me.id) == 1) return en ? "The user has blocked you" : "Пользователь заблокировал вас";
        if (!u.allowMessages) return en ? "The user does not accept messages" : "Пользователь не принимает сообщения";
        if (u.onlyFollowing && !m.isFollowing(u.id, me.id))
            return en ? "The user accepts messages only from people they follow" : "Пользователь принимает сообщения только от тех, на кого подписан";
        return null;
    }

    Message last(Model.Chat c) {
        for (int i = c.messages.size() - 1; i >= 0; i--) if (!c.messages.get(i).deleted) return c.messages.get(i);
        return null;
    }

    Resp dialogs(Req r, User me) {
        List<Model.Chat> l = new ArrayList<>();
        for (Model.Chat c : m.chats.values())
            if ((c.a == me.id || c.b == me.id) && !c.deletedFor.contains(me.id) && last(c) != null
                    && m.user(c.other(me.id)) != null) l.add(c);
        l.sort(Comparator.comparingInt((Model.Chat c) -> last(c).date).thenComparingInt(c -> last(c).id).reversed());
        List<Object> out = new ArrayList<>();
        for (Model.Chat c : Api.page(l, r, PAGE)) {
            User o = m.user(c.other(me.id));
            Message x = last(c);
            out.add(obj("id", c.id, "date", x.date, "cnt", unread(c, me.id), "state", c.state.getOrDefault(me.id, 0),
                    "message", x.text, "second_user", obj("user_id", o.id, "name", o.name, "ava_tm", o.avaTm)));
        }
        return Resp.json(out);
    }

    Map<String, Object> messageJson(Model.Chat c, Message x) {
        User u = m.users.get(x.user);
        Map<String, Object> o = obj("id", x.id, "user_id", x.user, "date", x.date, "name", u == null ? "" : u.name,
                "ava_tm", u == null ? 0 : u.avaTm, "text", x.text, "type", x.type, "reply_id", x.replyId, "read", x.read);
        if (x.replyId > 0)
            for (Message q : c.messages) if (q.id == x.replyId) o.put("reply", q.deleted ? "" : q.text);
        return o;
    }

    /**
     * before>0: older page; after>1: newer messages; otherwise the latest page. read_ids ("12#15#") are
     * the peer's messages the caller has shown: they become read (4). Service entries report the peer's
     * last activity (type 1) and read-state changes of the caller's own messages (type 2).
     */
    Resp messages(Req r, User me) {
        Model.Chat c = chatOf(r, me);
        List<Object> out = new ArrayList<>();
        if (c == null) return Resp.json(out);
        Set<Integer> readIds = new HashSet<>();
        for (String s : r.p("read_ids").split("#")) {
            try {
                readIds.add(Integer.parseInt(s.trim()));
            } catch (NumberFormatException e) {
                // blank tail
            }
        }
        for (Message x : c.messages) {
            if (x.user == me.id) continue;
            if (readIds.contains(x.id)) x.read = 4;
            else if (x.read < 2) x.read = 2;
        }
        int before = r.i("before", 0), after = r.i("after", 0);
        List<Message> l = new ArrayList<>();
        for (Message x : c.messages) {
            if (x.deleted) continue;
            if (before > 0 ? x.id < before : after > 1 ? x.id > after : true) l.add(x);
        }
        if (l.size() > PAGE) l = l.subList(l.size() - PAGE, l.size());
        for (Message x : l) out.add(messageJson(c, x));
        User peer = m.users.get(c.other(me.id));
        out.add(obj("id", 0, "type", 1, "date", peer == null ? 0 : peer.lastActive));
        List<Object> changed = new ArrayList<>();
        for (Message x : c.messages)
            if (x.user == me.id && x.read != x.told) {
                changed.add(obj("id", x.id, "read", x.read));
                x.told = x.read;
            }
        if (!changed.isEmpty()) out.add(obj("id", 0, "type", 2, "data", changed));
        return Resp.json(out);
    }

    /** Sends (reply_id optional), edits (edit_id) or deletes (delete_id) a message; type 0 text, 1 sticker, 2 image. */
    Resp send(Req r, User me) {
        boolean en = Api.en(r);
        Model.Chat c = chatOf(r, me);
        if (c == null) {
            User u = m.user(r.i("second_user_id", 0));
            if (u == null || u == me) return Resp.json(obj("error", en ? "No such dialog" : "Диалог не найден"));
            c = m.chatBetween(me.id, u.id, true);
        }
        String text = r.p("text");
        int deleteId = r.i("delete_id", 0), editId = r.i("edit_id", 0);
        if (deleteId > 0 || editId > 0) {
            int id = deleteId > 0 ? deleteId : editId;
            for (Message x : c.messages)
                if (x.id == id && x.user == me.id && !x.deleted) {
                    if (deleteId > 0) x.deleted = true;
                    else if (text.trim().isEmpty()) return Resp.json(obj("error", en ? "The message is empty" : "Пустое сообщение"));
                    else x.text = text;
                    return Resp.json(obj("message_id", x.id, "text", x.deleted ? "" : x.text));
                }
            return Resp.json(obj("error", en ? "No such message" : "Сообщение не найдено"));
        }
        if (text.trim().isEmpty()) return Resp.json(obj("error", en ? "The message is empty" : "Пустое сообщение"));
        User peer = m.user(c.other(me.id));
        if (peer == null) return Resp.json(obj("error", en ? "No such user" : "Пользователь не найден"));
        String refuse = refusal(en, me, peer);
        if (refuse != null) return Resp.json(obj("error", refuse));
        int type = r.i("type", 0);
        if (type == 1) {
            for (Model.Sticker s : m.stickers) if (s.id.equals(text)) text = r.base + "/media/" + s.media;
        }
        Message x = m.newMessage(c, me.id, text, type, r.i("reply_id", 0));
        c.state.put(peer.id, 0);
        return Resp.json(obj("message_id", x.id, "text", x.text));
    }
}
