// Stand-in for the app's backend server: the endpoints of the base host, each answered from the Model.
package standin.server;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import standin.server.Model.Comment;
import standin.server.Model.Event;
import standin.server.Model.ModAct;
import standin.server.Model.Post;
import standin.server.Model.Report;
import standin.server.Model.Tag;
import standin.server.Model.User;

import static standin.server.Json.obj;

/** Handlers of the base host ("/xxx.php"). Every handler runs while holding the model's lock. */
final class Api {
    private final Model m;

    Api(Model m) {
        this.m = m;
    }

    /** Every path of the base host this stand-in answers (others get 404 before any user is made). */
    static final Set<String> PATHS = Set.of(
            "check.php", "new.php", "best.php", "sand.php", "approve.php", "shorts.php", "list.php", "find.php",
            "user_created.php", "user_liked.php", "dev/same.php", "user_buffer.php", "user_moderation.php",
            "user_comments.php", "user_events.php", "get_today.php", "dolike.php", "get_likers.php", "add_tag.php",
            "del_tag.php", "doreport.php", "post_state.php", "dev.php", "edit.php", "try.php", "upload/upload.php",
            "vk_load.php", "thumb.php", "user.php", "comments.php", "post_comment.php", "del_comment.php",
            "docommentlike.php", "rep_comment.php", "stickers/find.php", "profile.php", "ava.php", "bg.php",
            "user_data/up_ava.php", "user_data/up_bg.php", "user_data/del.php", "settings.php", "logout.php",
            "login_as.php", "del_acc.php", "users.php", "user_info.php", "user_follow.php", "dofollow.php",
            "doblock.php", "user_blocked.php", "tags.php", "ban_user.php", "bad_users.php", "get_report_comment.php",
            "get_report_content.php", "get_report_users.php", "del_report.php", "dev/dev_settings.php",
            "dev/dev_acc_data.php", "user_reports.php", "user_reports_post.php", "user_reports_del.php",
            "content.php", "info.php", "privacy.php", "fcm.php", "extra.php", "callback.php", "post_error.php",
            "confirmation.php", "ads/impression.php");

    /** The answer for a base-host path, or null when the path is unknown (404). */
    Resp handle(Req r, User me) {
        switch (r.path) {
            case "check.php": return check(r, me);
            case "new.php": case "best.php": case "sand.php": case "approve.php": case "shorts.php":
            case "list.php": case "find.php": case "user_created.php": case "user_liked.php":
                return Resp.json(postList(r, me, r.path.substring(0, r.path.length() - 4)));
            case "dev/same.php": return Resp.json(same(r, me));
            case "user_buffer.php": return Resp.json(buffer(r, me));
            case "user_moderation.php": return Resp.json(moderation(r, me));
            case "user_comments.php": return Resp.json(userComments(r, me));
            case "user_events.php": return Resp.json(userEvents(r, me));
            case "get_today.php": return Resp.json(today(r, me));
            case "dolike.php": return dolike(r, me);
            case "get_likers.php": return likers(r);
            case "add_tag.php": return addTag(r, me);
            case "del_tag.php": return delTag(r, me);
            case "doreport.php": return doreport(r, me);
            case "post_state.php": return postState(r, me);
            case "dev.php": return dev(r, me);
            case "edit.php": return edit(r, me);
            case "try.php": return tryHash(r);
            case "upload/upload.php": return upload(r, me);
            case "vk_load.php": return vkLoad(r);
            case "thumb.php": return thumb(r);
            case "user.php": return user(r, me);
            case "comments.php": return Resp.json(comments(r, me));
            case "post_comment.php": return postComment(r, me);
            case "del_comment.php": return delComment(r, me);
            case "docommentlike.php": return commentLike(r, me);
            case "rep_comment.php": return repComment(r, me);
            case "stickers/find.php": return stickers(r);
            case "profile.php": return profile(r, me);
            case "ava.php": return picture(r, true);
            case "bg.php": return picture(r, false);
            case "user_data/up_ava.php": return upPicture(r, me, true);
            case "user_data/up_bg.php": return upPicture(r, me, false);
            case "user_data/del.php": return delPictures(r, me);
            case "settings.php": return settings(r, me);
            case "logout.php": return logout(r, me);
            case "login_as.php": return loginAs(r, me);
            case "del_acc.php": return delAcc(r, me);
            case "users.php": return Resp.json(users(r));
            case "user_info.php": return userInfo(r);
            case "user_follow.php": return Resp.json(followList(r, me));
            case "dofollow.php": return dofollow(r, me);
            case "doblock.php": return doblock(r, me);
            case "user_blocked.php": return Resp.json(blocked(r, me));
            case "tags.php": return Resp.json(tags(r));
            case "ban_user.php": return banUser(r, me);
            case "bad_users.php": return Resp.json(badUsers(r, me));
            case "get_report_comment.php": return Resp.json(reportList(r, me, 1));
            case "get_report_content.php": return Resp.json(reportList(r, me, 2));
            case "get_report_users.php": return Resp.json(reportList(r, me, 3));
            case "del_report.php": return delReport(r, me);
            case "dev/dev_settings.php": return devSettings(r, me);
            case "dev/dev_acc_data.php": return Resp.json(clones(r, me));
            case "user_reports.php": return Resp.json(feedback(r, me));
            case "user_reports_post.php": return feedbackPost(r, me);
            case "user_reports_del.php": return feedbackDel(r, me);
            case "content.php": case "info.php": case "privacy.php": return page(r);
            case "fcm.php": return fcm(r, me);
            case "extra.php": case "callback.php": case "post_error.php": case "confirmation.php":
            case "ads/impression.php":
                return telemetry(r, me);
            default: return null;
        }
    }

    // ------------------------------------------------------------------ helpers

    static boolean en(Req r) {
        return !"ru".equalsIgnoreCase(r.header("lang"));
    }

    static boolean moderator(User u) {
        return u.role >= 1;
    }

    String url(Req r, String media) {
        return media.startsWith("http://") || media.startsWith("https://") || media.contains(":")
                ? media : r.base + "/media/" + media;
    }

    static boolean isGif(Post p) {
        return p.media.toLowerCase().endsWith(".gif");
    }

    /** The content mask: bit 0 GIFs, bit 1 videos (3 = everything). */
    static boolean passes(Post p, int filter) {
        if ("video".equals(p.type)) return (filter & 2) != 0;
        if (isGif(p)) return (filter & 1) != 0;
        return true;
    }

    /** Not deleted, author not blocked/ignored by the viewer, no tag of it blocked, author not content-banned. */
    boolean visible(Post p, User me) {
        if (p.deleted) return false;
        if (p.author == me.id) return true;
        if (m.blockType(me.id, p.author) != 0) return false;
        Set<Integer> bt = m.tagBlocks.getOrDefault(me.id, Set.of());
        for (int t : p.tags) if (bt.contains(t)) return false;
        User a = m.users.get(p.author);
        return a == null || (!a.deleted && a.ban != 4);
    }

    List<Object> tagsJson(Post p) {
        List<Object> l = new ArrayList<>();
        for (int id : p.tags) {
            Tag t = m.tags.get(id);
            if (t != null) l.add(obj("tag_id", t.id, "tag_name", t.name));
        }
        return l;
    }

    String stateName(Req r, int state) {
        boolean en = en(r);
        switch (state) {
            case 0: return en ? "In feed" : "В ленте";
            case 1: return en ? "Getting ready for the feed" : "Готовится в ленту";
            case Model.WAITING: return en ? "Waiting" : "На проверке";
            case 2: return en ? "Blocked" : "Заблокирован";
            default: return en ? "Hidden" : "Скрыт";
        }
    }

    static String stateColor(int state) {
        return state == 0 || state == 1 ? "#2e7d32" : state == Model.WAITING ? "#f9a825" : "#c62828";
    }

    /** In the feed: state 0, or 1 (approved, getting ready for it). */
    static boolean inFeed(Post p) {
        return p.state == 0 || p.state == 1;
    }

    /** The moderation log's type of an act that set the post's state: 1 new, 2 approved, 3 rejected (blocked), 4 hidden. */
    static int actType(int state) {
        return state == Model.WAITING ? 1 : state == 0 || state == 1 ? 2 : state == 2 ? 3 : 4;
    }

    String name(int uid) {
        User u = m.users.get(uid);
        return u == null ? "" : u.name;
    }

    int avaTm(int uid) {
        User u = m.users.get(uid);
        return u == null ? 0 : u.avaTm;
    }

    /** The Post object of the feed lists (§5.1), with the viewer's own state. */
    Map<String, Object> postJson(Req r, Post p, User me) {
        Map<String, Object> o = obj(
                "post_id", p.id, "post_content", url(r, p.media), "type", p.type, "post_date", p.date,
                "author", p.author, "author_name", name(p.author), "ava_tm", avaTm(p.author),
                "likes", p.likes.size(), "dis_likes", p.dislikes.size(), "comments", m.commentCount(p.id),
                "is_liked", p.likes.contains(me.id), "is_disliked", p.dislikes.contains(me.id),
                "is_followed", m.isFollowing(me.id, p.author), "views", p.views, "nsfw", p.nsfw, "ads", p.ads,
                "tags", tagsJson(p), "fg_add", true, "state", p.state);
        if (p.state != 0) {
            o.put("state_name", stateName(r, p.state));
            o.put("state_color", stateColor(p.state));
        }
        return o;
    }

    /** Post fields added to rows whose own keys are not posts (comments, events, reports): the viewer needs them. */
    void addPostFields(Req r, Map<String, Object> o, Post p) {
        if (p == null) return;
        o.put("post_content", url(r, p.media));
        o.put("post_date", p.date);
        o.put("post_type", p.type);
        if (!o.containsKey("type")) o.put("type", p.type);
        o.put("post_autor", obj("user_id", p.author, "name", name(p.author)));
        o.put("likes", p.likes.size());
        o.put("dis_likes", p.dislikes.size());
        o.put("comments", m.commentCount(p.id));
        o.put("tags", tagsJson(p));
    }

    static <T> List<T> page(List<T> all, Req r, int defCnt) {
        int offset = Math.max(0, r.i("offset", 0));
        int cnt = r.i("cnt", defCnt);
        if (cnt <= 0) cnt = defCnt;
        if (offset >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList(offset, Math.min(all.size(), offset + cnt)));
    }

    static final Comparator<Post> NEWEST = Comparator.comparingInt((Post p) -> p.date).thenComparingInt(p -> p.id).reversed();

    // ------------------------------------------------------------------ feeds and lists

    Resp check(Req r, User me) {
        int first = r.i("first", 0);
        int filter = r.i("filter", 3);
        int newNum = 0;
        if (first > 0)
            for (Post p : m.posts.values())
                if (inFeed(p) && p.id > first && visible(p, me) && passes(p, filter)) newNum++;
        Map<String, Object> o = obj("uid", me.id, "allow_add", true, "hide_ad", !m.adsOn, "hide_banner", !m.adsOn,
                "fs_ad", m.adsOn, "fs_my_ad", false, "fads", m.adsOn, "state", "NEW", "new_num", newNum,
                "last_check", Model.now());
        // newer posts than the client's list: it may reload a stale list (the key is a flag by its presence)
        if (newNum > 0) o.put("reload", 1);
        return Resp.json(o);
    }

    /** new, best, sand, approve, shorts, list, find, user_created, user_liked. */
    List<Object> postList(Req r, User me, String mode) {
        int filter = r.i("filter", 3);
        List<Post> l = new ArrayList<>();
        int uid = r.i("uid", 0);
        if (uid == 0) uid = me.id;
        boolean moder = moderator(me);
        for (Post p : m.posts.values()) {
            if (!visible(p, me) || !passes(p, filter)) continue;
            boolean ok;
            switch (mode) {
                case "new": case "best": ok = inFeed(p); break;
                case "sand": ok = p.state == Model.WAITING; break;
                case "approve": ok = moder && p.state == Model.WAITING; break;
                case "shorts": ok = inFeed(p) && ("video".equals(p.type) || isGif(p)); break;
                case "list": ok = p.errors > 0; break;
                case "find":
                    if (r.has("tag_id")) ok = inFeed(p) && p.tags.contains(r.i("tag_id", -1));
                    else if (r.has("post_id")) ok = inFeed(p) || p.id == r.i("post_id", -1);
                    else {
                        // a text search: feed posts with a tag containing it
                        String q = (r.has("search") ? r.p("search") : r.p("q")).toLowerCase().trim();
                        ok = false;
                        for (int t : p.tags) if (m.tags.get(t).name.toLowerCase().contains(q)) ok = inFeed(p);
                    }
                    break;
                case "user_created": ok = p.author == uid && (inFeed(p) || uid == me.id || moder); break;
                case "user_liked":
                    ok = (r.i("state", 1) == 2 ? p.favs : p.likes).contains(uid);
                    break;
                default: ok = false;
            }
            if (ok) l.add(p);
        }
        if ("best".equals(mode))
            l.sort(Comparator.comparingInt((Post p) -> p.likes.size() - p.dislikes.size()).reversed().thenComparing(NEWEST));
        else if ("list".equals(mode)) l.sort(Comparator.comparingInt((Post p) -> p.lastError).reversed());
        else l.sort(NEWEST);
        int first = r.i("post_id", 0);
        if (first > 0 && !"find".equals(mode) || "find".equals(mode) && r.has("post_id")) {
            Post p = m.post(first);
            if ("find".equals(mode)) {
                // the post, then the feed posts older than it
                List<Post> f = new ArrayList<>();
                if (p != null && visible(p, me)) f.add(p);
                for (Post q : l) if (p != null && q != p && inFeed(q) && NEWEST.compare(q, p) > 0) f.add(q);
                l = f;
            } else if (p != null && visible(p, me) && r.i("offset", 0) == 0) {
                l.remove(p);
                l.add(0, p);
            }
        }
        List<Object> out = new ArrayList<>();
        for (Post p : page(l, r, 12)) out.add(postJson(r, p, me));
        return out;
    }

    List<Object> same(Req r, User me) {
        Post p = m.post(r.i("id", 0));
        List<Object> out = new ArrayList<>();
        if (p == null) return out;
        for (Post q : m.posts.values())
            if (q != p && !q.deleted && !q.md5.isEmpty() && q.md5.equals(p.md5)) out.add(postJson(r, q, me));
        return out;
    }

    Map<String, Object> modRow(Req r, Post p, User me, ModAct a) {
        Map<String, Object> o = postJson(r, p, me);
        User mod = a == null ? me : m.users.get(a.moderator);
        o.put("state", a == null ? p.state : a.state);
        o.put("state_name", stateName(r, a == null ? p.state : a.state));
        o.put("role", mod == null ? 0 : mod.role);
        o.put("aprv", a == null ? 0 : a.type);
        o.put("aprv_name", mod == null ? "" : mod.name);
        if (a != null) o.put("act_id", a.id);
        return o;
    }

    /** Posts waiting for approval, oldest first, for a moderator. */
    List<Object> buffer(Req r, User me) {
        List<Object> out = new ArrayList<>();
        if (!moderator(me)) return out;
        List<Post> l = new ArrayList<>();
        for (Post p : m.posts.values()) if (!p.deleted && p.state == Model.WAITING) l.add(p);
        l.sort(NEWEST.reversed());
        for (Post p : l) out.add(modRow(r, p, me, null));
        return out;
    }

    /** The moderation acts of a moderator (uid, default the caller), filtered by type 1..4 (5: all), newest first. */
    List<Object> moderation(Req r, User me) {
        int uid = r.i("uid", 0) == 0 ? me.id : r.i("uid", 0);
        int type = r.i("type", 0);
        int filter = r.i("filter", 3);
        List<ModAct> l = new ArrayList<>();
        for (ModAct a : m.modActs) if (a.moderator == uid && (type == 0 || type == 5 || a.type == type)) l.add(a);
        l.sort(Comparator.comparingInt((ModAct a) -> a.id).reversed());
        List<Object> out = new ArrayList<>();
        for (ModAct a : page(l, r, 250)) {
            Post p = m.posts.get(a.postId);
            if (p != null && passes(p, filter)) out.add(modRow(r, p, me, a));
        }
        return out;
    }

    Map<String, Object> commentJson(Req r, Comment c, User me) {
        User a = m.users.get(c.author);
        return obj("comment_id", c.id, "post_id", c.postId, "root_id", c.rootId, "parent_id", c.parentId,
                "author_id", c.author, "author", a == null ? "" : a.name, "ava_tm", a == null ? 0 : a.avaTm,
                "comment", c.type == 1 ? stickerUrl(r, c.text) : c.text, "comment_date", c.date, "state", c.state,
                "type", c.type, "likes", c.likes.size(), "is_liked", c.likes.contains(me.id),
                "is_disliked", c.dislikes.contains(me.id), "has_report", c.reporters.contains(me.id));
    }

    String stickerUrl(Req r, String id) {
        for (Model.Sticker s : m.stickers) if (s.id.equals(id)) return url(r, s.media);
        return id;
    }

    /** Comments written by uid, newest first, joined with their post. */
    List<Object> userComments(Req r, User me) {
        int uid = r.i("uid", 0) == 0 ? me.id : r.i("uid", 0);
        List<Comment> l = new ArrayList<>();
        for (Comment c : m.comments.values()) {
            Post p = m.post(c.postId);
            if (c.thread == 0 && c.author == uid && c.state == 1 && p != null && visible(p, me)) l.add(c);
        }
        l.sort(Comparator.comparingInt((Comment c) -> c.id).reversed());
        List<Object> out = new ArrayList<>();
        for (Comment c : page(l, r, 12)) {
            Post p = m.post(c.postId);
            Map<String, Object> o = commentJson(r, c, me);
            o.remove("author");
            o.put("author", p.author);
            o.put("author_name", name(p.author));
            addPostFields(r, o, p);
            out.add(o);
        }
        return out;
    }

    /** The notifications of uid (the caller unless a moderator asks), newest first. */
    List<Object> userEvents(Req r, User me) {
        int uid = r.i("uid", 0);
        if (uid == 0 || !moderator(me)) uid = me.id;
        List<Event> l = new ArrayList<>();
        for (Event e : m.events) if (e.user == uid && m.user(e.actor) != null) l.add(e);
        l.sort(Comparator.comparingInt((Event e) -> e.id).reversed());
        List<Object> out = new ArrayList<>();
        for (Event e : page(l, r, 12)) {
            Map<String, Object> data = obj("author_id", e.actor, "author_name", name(e.actor), "ava_tm", avaTm(e.actor),
                    "post_id", e.postId, "comment_id", e.commentId);
            Comment c = m.comments.get(e.commentId);
            if (c != null) data.put("comment", c.state == 1 ? c.text : "");
            Comment pc = m.comments.get(e.parentCommentId);
            if (pc != null) data.put("parent", obj("comment", pc.text));
            Map<String, Object> o = obj("id", e.id, "type", e.type, "date", e.date, "post_id", e.postId, "event_data", data);
            Post p = m.post(e.postId);
            if (p != null) {
                addPostFields(r, o, p);
                o.put("type", e.type);
            }
            out.add(o);
        }
        return out;
    }

    /** Comments of the last 24 hours: all (all=1) or those on the caller's posts and replies to the caller. */
    List<Object> today(Req r, User me) {
        boolean all = r.i("all", 1) == 1;
        int since = Model.now() - 86400;
        List<Comment> l = new ArrayList<>();
        for (Comment c : m.comments.values()) {
            Post p = m.post(c.postId);
            if (c.thread != 0 || c.state != 1 || c.date < since || p == null || !visible(p, me)) continue;
            if (m.blockType(me.id, c.author) != 0) continue;
            Comment parent = m.comments.get(c.parentId);
            if (all || (c.author != me.id && (p.author == me.id || parent != null && parent.author == me.id))) l.add(c);
        }
        l.sort(Comparator.comparingInt((Comment c) -> c.id).reversed());
        List<Object> out = new ArrayList<>();
        for (Comment c : l) {
            Map<String, Object> o = commentJson(r, c, me);
            addPostFields(r, o, m.post(c.postId));
            o.put("type", c.type);
            out.add(o);
        }
        return out;
    }

    // ------------------------------------------------------------------ post actions

    Resp dolike(Req r, User me) {
        Post p = m.post(r.i("id", 0));
        if (p == null) return Resp.json(obj("status", "ERROR", "error", "no such post"));
        int act = r.i("act", 0);
        switch (act) {
            case 2:
                if (!p.likes.remove(me.id)) {
                    p.likes.add(me.id);
                    p.dislikes.remove(me.id);
                }
                break;
            case 4:
                if (!p.dislikes.remove(me.id)) {
                    p.dislikes.add(me.id);
                    p.likes.remove(me.id);
                }
                break;
            case 5: p.favs.add(me.id); break;
            case 6: p.favs.remove(me.id); break;
            case 0: case 1:
                if (p.viewers.add(me.id)) p.views++;
                break;
            default: break; // 8 skip, 10/11 NSFW overlay: recorded as seen, nothing changes
        }
        return Resp.json(obj("status", "OK", "need_login", false, "post_id", p.id,
                "is_liked", p.likes.contains(me.id), "is_disliked", p.dislikes.contains(me.id),
                "is_followed", m.isFollowing(me.id, p.author), "is_favorite", p.favs.contains(me.id),
                "likes", p.likes.size(), "dis_likes", p.dislikes.size(), "comments", m.commentCount(p.id),
                "tags", tagsJson(p), "fg_add", true, "views", p.views));
    }

    Resp likers(Req r) {
        Post p = m.post(r.i("post_id", 0));
        List<Object> out = new ArrayList<>();
        if (p != null)
            for (int uid : r.i("type", 0) == 1 ? p.dislikes : p.likes) {
                User u = m.user(uid);
                if (u != null) out.add(obj("user_id", u.id, "name", u.name, "ava_tm", u.avaTm));
            }
        return Resp.json(out);
    }

    Resp addTag(Req r, User me) {
        Post p = m.post(r.i("post_id", 0));
        String name = r.p("tag").trim();
        if (p == null || name.isEmpty()) return Resp.json(obj("status", "ERROR", "error", "no post or tag"));
        Tag t = m.tag(name);
        if (!p.tags.contains(t.id)) p.tags.add(t.id);
        return Resp.json(obj("status", "OK", "tag_id", t.id, "tags", tagsJson(p)));
    }

    Resp delTag(Req r, User me) {
        Post p = m.post(r.i("post_id", 0));
        if (p == null || (p.author != me.id && !moderator(me)))
            return Resp.json(obj("status", "ERROR", "error", "not allowed"));
        p.tags.remove(Integer.valueOf(r.i("tag_id", 0)));
        return Resp.json(obj("status", "OK", "tags", tagsJson(p)));
    }

    /** id>0: report on a post; id=0 with uid: report on a user. act 1 report, 0 withdraw. */
    Resp doreport(Req r, User me) {
        int id = r.i("id", 0), uid = r.i("uid", 0), act = r.i("act", 1), type = r.i("type", 0);
        int kind = id > 0 ? 2 : 3, target = id > 0 ? id : uid;
        if ((kind == 2 && m.post(target) == null) || (kind == 3 && m.user(target) == null))
            return Resp.json(obj("status", "ERROR", "error", "no such target"));
        if (act == 1) m.newReport(kind, target, me.id, type);
        else
            for (Report rep : m.reports.values())
                if (rep.active && rep.kind == kind && rep.target == target && rep.reporter == me.id) rep.active = false;
        return Resp.json(obj("status", "OK", "state", act));
    }

    /** act 1 close comments, 2 open them (author or moderator), anything else reads the flag. */
    Resp postState(Req r, User me) {
        Post p = m.post(r.i("post_id", 0));
        if (p == null) return Resp.json(obj("status", "ERROR", "blocked", false));
        int act = r.i("act", 0);
        if ((act == 1 || act == 2) && (p.author == me.id || moderator(me))) p.commentsBlocked = act == 1;
        return Resp.json(obj("status", "OK", "blocked", p.commentsBlocked));
    }

    /** Sets a post's state to act (moderator, or the author), logged as a moderation act. */
    Resp dev(Req r, User me) {
        Post p = m.post(r.i("img", 0));
        int act = r.i("act", 0);
        if (p == null || (p.author != me.id && !moderator(me)))
            return Resp.json(obj("status", "ERROR", "error", "not allowed"));
        p.state = act;
        p.dev = true;
        m.modAct(me.id, p.id, actType(act), act);
        return Resp.json(obj("status", "OK", "state", p.state));
    }

    Resp edit(Req r, User me) {
        Post p = m.post(r.i("id", 0));
        if (r.i("set", 0) != 1) {
            if (p == null) return Resp.notFound();
            Model.Media md = m.media.get(p.media);
            if (md == null || !md.mime.startsWith("image/"))
                return Resp.bytes("image/png", Images.solid(480, 360, Images.colorFor(p.id), "png"));
            return Resp.bytes(md.mime, md.data);
        }
        Req.Upload f = r.files.get("filename");
        if (p == null) return Resp.text("ERROR: no such post");
        if (p.author != me.id && !moderator(me)) return Resp.text("ERROR: not allowed");
        if (f == null || f.data.length == 0) return Resp.text("ERROR: no file");
        m.media.remove(p.media);
        p.media = m.mediaName("p" + p.id, ext(f, "jpg"));
        m.putMedia(p.media, f.data);
        p.md5 = md5(f.data);
        if (moderator(me) && p.author != me.id) m.modAct(me.id, p.id, actType(p.state), p.state);
        return Resp.text("DONE");
    }

    static String ext(Req.Upload f, String def) {
        String n = f.fileName == null ? "" : f.fileName.toLowerCase();
        int dot = n.lastIndexOf('.');
        if (dot >= 0 && n.length() - dot <= 5) return n.substring(dot + 1);
        String t = f.contentType.toLowerCase();
        if (t.contains("png")) return "png";
        if (t.contains("gif")) return "gif";
        if (t.contains("webp")) return "webp";
        if (t.startsWith("video/")) return "mp4";
        return def;
    }

    static String md5(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 0: not posted yet; 3: a post with this md5 exists. */
    Resp tryHash(Req r) {
        String h = r.p("hash").toLowerCase();
        int state = 0;
        for (Post p : m.posts.values()) if (!p.deleted && !h.isEmpty() && h.equals(p.md5)) state = 3;
        return Resp.json(obj("status", "OK", "state", state));
    }

    /** A new post (waiting) from the multipart file "filename"; type 1 image, 3 video; tags[]. */
    Resp upload(Req r, User me) {
        Req.Upload f = r.files.get("filename");
        if (f == null || f.data.length == 0) return Resp.text("ERROR: no file");
        if (me.ban == 1 || me.ban == 4) return Resp.text("ERROR: banned");
        boolean video = r.i("type", 1) == 3 || f.contentType.startsWith("video/");
        Post p = m.newPost(me.id, video ? "video" : "image", ext(f, video ? "mp4" : "jpg"), f.data, Model.WAITING);
        p.md5 = md5(f.data);
        for (String t : r.all("tags[]")) if (!t.trim().isEmpty()) {
            int id = m.tag(t).id;
            if (!p.tags.contains(id)) p.tags.add(id);
        }
        return Resp.text("DONE " + p.id);
    }

    /** Resolves a link to one of the media this server holds into the shape the app reads; other links: no items. */
    Resp vkLoad(Req r) {
        String link = r.p("link");
        List<Object> items = new ArrayList<>();
        int at = link.indexOf("/media/");
        Model.Media md = at < 0 ? null : m.media.get(link.substring(at + 7));
        if (md != null) {
            String u = url(r, md.name);
            if (md.mime.startsWith("video/")) items.add(obj("files", obj("mp4_720", u)));
            else items.add(obj("sizes", List.of(obj("height", 360, "url", u))));
        }
        return Resp.json(obj("response", obj("count", items.size(), "items", items)));
    }

    Resp thumb(Req r) {
        int id = r.i("id", 0);
        Post p = m.post(id);
        Model.Media md = p == null ? null : m.media.get(p.media);
        if (md != null && md.mime.startsWith("image/")) return Resp.bytes(md.mime, md.data);
        return Resp.bytes("image/png", Images.solid(160, 160, Images.colorFor(id), "png"));
    }

    // ------------------------------------------------------------------ comments

    Map<String, Object> banJson(Req r, User u) {
        if (!(u.ban == 1 || u.ban == 4)) return null;
        int free = 7 * 86400;
        if (u.banDate + free < Model.now()) return null;
        return obj("type", "ban", "date", u.banDate, "free_time", free, "reason_name", reasonName(r, u.banFree));
    }

    static String reasonName(Req r, int free) {
        boolean en = en(r);
        switch (free) {
            case 1: return en ? "Porn" : "Порно";
            case 3: return en ? "Sexual content" : "Откровенный контент";
            case 5: return en ? "Rules violation" : "Нарушение правил";
            case 14: return en ? "Public content" : "Публичный контент";
            default: return en ? "Moderation" : "Модерация";
        }
    }

    Resp user(Req r, User me) {
        Map<String, Object> o = obj("status", "OK", "state", 1, "user", obj("user_id", me.id, "ava_tm", me.avaTm));
        Map<String, Object> ban = banJson(r, me);
        if (ban != null) o.put("ban", ban);
        if (me.verify) o.put("verify", true);
        return Resp.json(o);
    }

    /** All comments of a post, oldest first; authors the caller blocks are left out. */
    List<Object> comments(Req r, User me) {
        int postId = r.i("post_id", 0);
        List<Object> out = new ArrayList<>();
        for (Comment c : m.comments.values())
            if (c.thread == 0 && c.postId == postId && m.blockType(me.id, c.author) == 0) out.add(commentJson(r, c, me));
        return out;
    }

    /** The app reads comment_id from every answer (0 with an error), before it looks at "error". */
    Resp postComment(Req r, User me) {
        String text = r.p("text").trim();
        int editId = r.i("edit_id", 0), type = r.i("type", 0);
        boolean en = en(r);
        if (text.isEmpty()) return Resp.json(obj("comment_id", 0, "error", en ? "The comment is empty" : "Пустой комментарий"));
        if (banJson(r, me) != null) return Resp.json(obj("comment_id", 0, "error", en ? "You are banned" : "Вы заблокированы"));
        if (editId > 0) {
            Comment c = m.comments.get(editId);
            if (c == null || c.state != 1 || c.author != me.id)
                return Resp.json(obj("comment_id", 0, "error", en ? "Cannot edit this comment" : "Нельзя изменить комментарий"));
            c.text = text;
            c.type = type;
            return Resp.json(obj("comment_id", c.id));
        }
        Post p = m.post(r.i("post_id", 0));
        if (p == null) return Resp.json(obj("comment_id", 0, "error", en ? "No such post" : "Пост не найден"));
        if (p.commentsBlocked) return Resp.json(obj("comment_id", 0, "error", en ? "Comments are closed" : "Комментарии закрыты"));
        Comment parent = m.comments.get(r.i("parent_id", 0));
        if (parent != null && parent.postId != p.id) parent = null;
        int rootId = parent == null ? 0 : (parent.rootId == 0 ? parent.id : parent.rootId);
        Comment c = m.newComment(p.id, 0, me.id, text, type, rootId, parent == null ? 0 : parent.id);
        m.event(p.author, 2, me.id, p.id, c.id, 0);
        if (parent != null) m.event(parent.author, 3, me.id, p.id, c.id, parent.id);
        return Resp.json(obj("comment_id", c.id));
    }

    Resp delComment(Req r, User me) {
        Comment c = m.comments.get(r.i("comment_id", 0));
        if (c == null || c.state != 1) return Resp.text("ERROR: no such comment");
        Post p = m.posts.get(c.postId);
        if (c.author != me.id && !moderator(me) && (p == null || p.author != me.id)) return Resp.text("ERROR: not allowed");
        c.state = 0;
        for (Report rep : m.reports.values()) if (rep.kind == 1 && rep.target == c.id) rep.active = false;
        return Resp.text("DONE");
    }

    Resp commentLike(Req r, User me) {
        Comment c = m.comments.get(r.i("id", 0));
        if (c == null) return Resp.json(obj("status", "ERROR"));
        if (r.i("act", 2) == 4) {
            if (!c.dislikes.remove(me.id)) {
                c.dislikes.add(me.id);
                c.likes.remove(me.id);
            }
        } else if (!c.likes.remove(me.id)) {
            c.likes.add(me.id);
            c.dislikes.remove(me.id);
        }
        return Resp.json(obj("is_liked", c.likes.contains(me.id), "is_disliked", c.dislikes.contains(me.id), "likes", c.likes.size()));
    }

    Resp repComment(Req r, User me) {
        Comment c = m.comments.get(r.i("comment_id", 0));
        if (c == null) return Resp.json(obj("status", "ERROR"));
        c.reporters.add(me.id);
        m.newReport(1, c.id, me.id, r.i("type", 1));
        return Resp.json(obj("status", "OK"));
    }

    Resp stickers(Req r) {
        String q = r.p("text").toLowerCase().trim();
        List<Model.Sticker> l = new ArrayList<>();
        for (Model.Sticker s : m.stickers) if (q.isEmpty() || s.id.toLowerCase().contains(q)) l.add(s);
        List<Object> out = new ArrayList<>();
        for (Model.Sticker s : page(l, r, 30)) out.add(obj("id", s.id, "src", url(r, s.media)));
        return Resp.json(out);
    }

    // ------------------------------------------------------------------ users, profile, account

    Resp profile(Req r, User me) {
        int uid = r.i("uid", 0);
        User u = uid == 0 ? me : m.user(uid);
        if (u == null || (u.privateProfile && u != me)) return Resp.json(obj("status", "OK", "state", 1, "private", 1));
        boolean self = u == me;
        Map<String, Object> user = obj("user_id", u.id, "name", u.name, "ava_tm", u.avaTm, "bg_tm", u.bgTm);
        Map<String, Object> o = obj("status", "OK", "state", 1, "me", self ? 1 : 0);
        if (self) {
            o.put("token", m.tokenOf(u));
            user.put("user_login", u.login);
            user.put("user_mail", u.mail);
            user.put("notify", u.notify);
        }
        o.put("user", user);
        Map<String, Object> ban = banJson(r, u);
        if (ban != null && self) o.put("ban", ban);
        if (!self) {
            int bt = m.blockType(me.id, u.id);
            o.put("blocked", bt == 1 ? 1 : 0);
            o.put("ignored", bt == 2 ? 1 : 0);
        }
        int posts = 0, waiting = 0, comments = 0, online = 0, followers = 0;
        for (Post p : m.posts.values())
            if (!p.deleted && p.author == u.id) {
                if (inFeed(p)) posts++;
                else if (p.state == Model.WAITING) waiting++;
            }
        for (Comment c : m.comments.values()) if (c.thread == 0 && c.author == u.id && c.state == 1) comments++;
        for (User x : m.users.values()) {
            if (!x.deleted && x.lastActive > Model.now() - 300) online++;
            if (!x.deleted && m.isFollowing(x.id, u.id)) followers++;
        }
        int followings = 0;
        for (int f : m.follows.getOrDefault(u.id, Set.of())) if (m.user(f) != null) followings++;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        o.put("info", obj("acc_created", df.format(new Date(u.created * 1000L)), "posts", "" + posts, "cnt", "" + waiting,
                "dcnt", "" + online, "comments", "" + comments, "followers", "" + followers, "followings", "" + followings,
                "ready_cnt", "" + posts));
        return Resp.json(o);
    }

    /** Avatar (ava.php) or background (bg.php) of uid; a generated picture when there is none. */
    Resp picture(Req r, boolean ava) {
        int uid = r.i("uid", 0);
        User u = m.users.get(uid);
        String name = u == null ? null : ava ? u.avatar : u.background;
        Model.Media md = name == null ? null : m.media.get(name);
        if (md != null) return Resp.bytes(md.mime, md.data);
        int size = ava ? (r.i("full", 0) == 1 ? 512 : 128) : 640;
        return Resp.bytes("image/png", Images.solid(size, ava ? size : size / 2, Images.colorFor(uid + (ava ? 0 : 7)), "png"));
    }

    Resp upPicture(Req r, User me, boolean ava) {
        Req.Upload f = r.files.get("filename");
        if (f == null || f.data.length == 0) return Resp.text("ERROR: no file");
        String name = m.mediaName((ava ? "ava" : "bg") + me.id, ext(f, "jpg"));
        m.putMedia(name, f.data);
        int t = Math.max(Model.now(), (ava ? me.avaTm : me.bgTm) + 1);
        if (ava) {
            if (me.avatar != null) m.media.remove(me.avatar);
            me.avatar = name;
            me.avaTm = t;
        } else {
            if (me.background != null) m.media.remove(me.background);
            me.background = name;
            me.bgTm = t;
        }
        return Resp.text("DONE");
    }

    /** type 2 avatar, 3 background of the caller; type 4 with uid: a moderator removes all pictures and posts of uid. */
    Resp delPictures(Req r, User me) {
        int type = r.i("type", 0);
        User u = me;
        if (type == 4) {
            u = m.user(r.i("uid", 0));
            if (u == null || !moderator(me)) return Resp.json(obj("status", "ERROR", "error", "not allowed"));
            for (Post p : m.posts.values()) if (p.author == u.id && !p.deleted) {
                p.deleted = true;
                m.modAct(me.id, p.id, 4, p.state);
            }
        }
        if (type == 2 || type == 4) removePicture(u, true);
        if (type == 3 || type == 4) removePicture(u, false);
        return Resp.json(obj("status", "OK", "state", 1));
    }

    void removePicture(User u, boolean ava) {
        if (ava) {
            if (u.avatar != null) m.media.remove(u.avatar);
            u.avatar = null;
            u.avaTm = Math.max(Model.now(), u.avaTm + 1);
        } else {
            if (u.background != null) m.media.remove(u.background);
            u.background = null;
            u.bgTm = Math.max(Model.now(), u.bgTm + 1);
        }
    }

    Resp settings(Req r, User me) {
        String name = r.p("name").trim(), mail = r.p("email").trim();
        // the app shows error[0] as one of its codes e0001..e0006 (e0001: bad request)
        if (r.has("name")) {
            if (name.length() < 2 || name.length() > 32)
                return Resp.json(obj("status", "OK", "state", 0, "error", List.of("e0001")));
            for (User u : m.users.values())
                if (u != me && !u.deleted && u.name.equalsIgnoreCase(name))
                    return Resp.json(obj("status", "OK", "state", 0, "error", List.of("e0001")));
        }
        if (!mail.isEmpty() && !mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return Resp.json(obj("status", "OK", "state", 0, "error", List.of("e0001")));
        if (r.has("name")) me.name = name;
        if (r.has("email")) me.mail = mail;
        return Resp.json(obj("status", "OK", "state", 1));
    }

    /** Drops the caller's tokens and unbinds the device: the next request from it starts a new account. */
    Resp logout(Req r, User me) {
        m.tokens.values().removeIf(id -> id == me.id);
        m.devices.values().removeIf(id -> id == me.id);
        return Resp.json(obj("status", "OK", "state", 1));
    }

    Resp loginAs(Req r, User me) {
        User u = m.user(r.i("uid", 0));
        if (!moderator(me)) return Resp.json(obj("status", "OK", "state", 0, "error", List.of("e0002")));
        if (u == null) return Resp.json(obj("status", "OK", "state", 0, "error", List.of("e0001")));
        return Resp.json(obj("status", "OK", "state", 1, "token", m.tokenOf(u)));
    }

    Resp delAcc(Req r, User me) {
        User u = m.user(r.i("uid", 0));
        boolean en = en(r);
        if (!moderator(me)) return Resp.text(en ? "ERROR: not allowed" : "ОШИБКА: нет прав");
        if (u == null) return Resp.text(en ? "ERROR: no such user" : "ОШИБКА: нет такого пользователя");
        u.deleted = true;
        m.tokens.values().removeIf(id -> id == u.id);
        m.devices.values().removeIf(id -> id == u.id);
        return Resp.text((en ? "DONE: account deleted: " : "DONE: аккаунт удалён: ") + u.name);
    }

    List<Object> users(Req r) {
        String q = r.p("search").toLowerCase().trim();
        List<User> l = new ArrayList<>();
        for (User u : m.users.values())
            if (!u.deleted && (q.isEmpty() || u.name.toLowerCase().contains(q) || u.login.toLowerCase().contains(q))) l.add(u);
        l.sort(Comparator.comparingInt((User u) -> u.created).reversed());
        List<Object> out = new ArrayList<>();
        for (User u : l.subList(0, Math.min(50, l.size())))
            out.add(obj("user_id", u.id, "name", u.name, "ava_tm", u.avaTm, "date", u.created));
        return out;
    }

    Resp userInfo(Req r) {
        User u = m.users.get(r.i("uid", 0));
        if (u == null) return Resp.html("<p>-</p>");
        StringBuilder sb = new StringBuilder();
        sb.append("<b>").append(esc(u.name)).append("</b> (#").append(u.id).append(")<br>");
        sb.append("created: ").append(new SimpleDateFormat("yyyy-MM-dd").format(new Date(u.created * 1000L))).append("<br>");
        sb.append("ban: ").append(u.ban).append(u.ban != 0 ? " by " + esc(name(u.banModerator)) : "").append("<br>");
        int reports = 0;
        for (Report rep : m.reports.values()) if (rep.active && rep.kind == 3 && rep.target == u.id) reports++;
        sb.append("reports: ").append(reports).append("<br>");
        for (ModAct a : m.modActs) {
            Post p = m.posts.get(a.postId);
            if (p != null && p.author == u.id)
                sb.append("post ").append(p.id).append(": state ").append(a.state).append(" by ").append(esc(name(a.moderator))).append("<br>");
        }
        return Resp.html(sb.toString());
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** state 1: followers of uid, 2: whom uid follows; q filters by name. */
    List<Object> followList(Req r, User me) {
        int uid = r.i("uid", 0) == 0 ? me.id : r.i("uid", 0);
        int state = r.i("state", 1);
        String q = r.p("q").toLowerCase().trim();
        List<User> l = new ArrayList<>();
        if (state == 2) {
            for (int f : m.follows.getOrDefault(uid, Set.of())) if (m.user(f) != null) l.add(m.user(f));
        } else {
            for (User u : m.users.values()) if (!u.deleted && m.isFollowing(u.id, uid)) l.add(u);
        }
        l.removeIf(u -> !q.isEmpty() && !u.name.toLowerCase().contains(q) && !u.login.toLowerCase().contains(q));
        List<Object> out = new ArrayList<>();
        for (User u : page(l, r, 50)) {
            boolean holds = uid == me.id && state == 1 ? m.isFollowing(u.id, me.id) : m.isFollowing(me.id, u.id);
            out.add(obj("user_id", u.id, "user_name", u.name, "ava_tm", u.avaTm, "user_login", u.login,
                    "is_me", u.id == me.id, "ustate", !holds));
        }
        return out;
    }

    /** act 1 follow, 2 unfollow, 4 remove uid from my followers, 3 undo that removal. */
    Resp dofollow(Req r, User me) {
        User u = m.user(r.i("uid", 0));
        int act = r.i("act", 1);
        if (u == null || u == me || (act == 1 && m.blockType(u.id, me.id) == 1))
            return Resp.json(obj("state", 0, "isUser", true));
        switch (act) {
            case 1:
                if (m.follows.computeIfAbsent(me.id, x -> new LinkedHashSet<>()).add(u.id)) m.event(u.id, 1, me.id, 0, 0, 0);
                return Resp.json(obj("state", 1));
            case 2:
                m.follows.getOrDefault(me.id, new HashSet<>()).remove(u.id);
                return Resp.json(obj("state", 2));
            case 4:
                if (m.follows.getOrDefault(u.id, new HashSet<>()).remove(me.id))
                    m.removedFollowers.computeIfAbsent(me.id, x -> new HashSet<>()).add(u.id);
                return Resp.json(obj("state", 4));
            case 3:
                if (m.removedFollowers.getOrDefault(me.id, new HashSet<>()).remove(u.id))
                    m.follows.computeIfAbsent(u.id, x -> new LinkedHashSet<>()).add(me.id);
                return Resp.json(obj("state", 3));
            default:
                return Resp.json(obj("state", 0, "isUser", true));
        }
    }

    /** type 1: a tag; otherwise a user with bt 1 block / 2 ignore. act 1 set, 0 clear. */
    Resp doblock(Req r, User me) {
        int id = r.i("blocked_id", 0), act = r.i("act", 1), type = r.i("type", 2);
        int owner = r.i("uid", 0) != 0 && moderator(me) ? r.i("uid", 0) : me.id;
        if (type == 1) {
            if (!m.tags.containsKey(id)) return Resp.json(obj("status", "ERROR", "state", 0));
            Set<Integer> s = m.tagBlocks.computeIfAbsent(owner, x -> new LinkedHashSet<>());
            if (act == 1) s.add(id); else s.remove(id);
            return Resp.json(obj("status", "OK", "state", act == 1 ? 1 : 0));
        }
        if (m.user(id) == null || id == owner) return Resp.json(obj("status", "ERROR", "state", 0));
        Map<Integer, Integer> b = m.userBlocks.computeIfAbsent(owner, x -> new java.util.LinkedHashMap<>());
        int bt = r.i("bt", 0);
        if (act == 1) b.put(id, bt == 2 ? 2 : 1);
        else if (bt == 0 || b.getOrDefault(id, 0) == bt) b.remove(id);
        return Resp.json(obj("status", "OK", "state", act == 1 ? 1 : 0));
    }

    /** The owner's blocked tags (type 1) or users (type 2); element 0 is a placeholder the app hides. */
    List<Object> blocked(Req r, User me) {
        int owner = r.i("uid", 0) != 0 && moderator(me) ? r.i("uid", 0) : me.id;
        List<Object> out = new ArrayList<>();
        if (r.i("type", 2) == 1) {
            out.add(obj("tag_id", 0, "tag_name", "", "nsfw", false));
            for (int id : m.tagBlocks.getOrDefault(owner, Set.of())) {
                Tag t = m.tags.get(id);
                if (t != null) out.add(obj("tag_id", t.id, "tag_name", t.name, "nsfw", t.nsfw));
            }
        } else {
            out.add(obj("user_id", 0, "name", "", "type", 0, "ava_tm", 0));
            for (Map.Entry<Integer, Integer> e : m.userBlocks.getOrDefault(owner, Map.of()).entrySet()) {
                User u = m.user(e.getKey());
                if (u != null) out.add(obj("user_id", u.id, "name", u.name, "type", e.getValue(), "ava_tm", u.avaTm));
            }
        }
        return out;
    }

    List<Object> tags(Req r) {
        String q = r.p("search").toLowerCase().trim();
        List<Object[]> l = new ArrayList<>();
        for (Tag t : m.tags.values()) {
            if (!q.isEmpty() && !t.name.toLowerCase().contains(q)) continue;
            int cnt = 0;
            for (Post p : m.posts.values()) if (!p.deleted && inFeed(p) && p.tags.contains(t.id)) cnt++;
            l.add(new Object[]{t, cnt});
        }
        l.sort(Comparator.comparingInt((Object[] a) -> (Integer) a[1]).reversed());
        List<Object> out = new ArrayList<>();
        for (Object[] a : l.subList(0, Math.min(50, l.size()))) {
            Tag t = (Tag) a[0];
            out.add(obj("tag_id", t.id, "tag_name", t.name, "cnt", "" + a[1], "nsfw", t.nsfw));
        }
        return out;
    }

    // ------------------------------------------------------------------ moderation and reports

    static String banName(Req r, int ban) {
        boolean en = en(r);
        switch (ban) {
            case 1: return en ? "Banned" : "Бан";
            case 2: return en ? "Ignored" : "Игнор";
            case 4: return en ? "Content ban" : "Бан контента";
            case 5: return en ? "OK" : "ОК";
            default: return en ? "None" : "Нет";
        }
    }

    /** ban 0 unban, 1 ban, 2 ignore, 4 content ban, 5 ok; free = reason code; reason 1 hide, 2 delete the user's posts. */
    Resp banUser(Req r, User me) {
        boolean en = en(r);
        User u = m.user(r.i("uid", 0));
        if (!moderator(me)) return Resp.text(en ? "ERROR: not allowed" : "ОШИБКА: нет прав");
        if (u == null) return Resp.text(en ? "ERROR: no such user" : "ОШИБКА: нет такого пользователя");
        int ban = r.i("ban", 0), reason = r.i("reason", 0);
        u.ban = ban;
        u.banFree = r.i("free", 0);
        u.banReason = reason;
        u.banModerator = me.id;
        u.banDate = Model.now();
        int n = 0;
        if (reason == 1 || reason == 2)
            for (Post p : m.posts.values())
                if (p.author == u.id && !p.deleted) {
                    if (reason == 2) p.deleted = true; else p.state = 6;
                    m.modAct(me.id, p.id, 4, p.state);
                    n++;
                }
        return Resp.text("DONE: " + u.name + " - " + banName(r, ban) + (n > 0 ? " (" + n + ")" : ""));
    }

    List<Object> badUsers(Req r, User me) {
        List<User> l = new ArrayList<>();
        for (User u : m.users.values()) if (!u.deleted && (u.ban == 1 || u.ban == 2 || u.ban == 4)) l.add(u);
        l.sort(Comparator.comparingInt((User u) -> u.banDate).reversed());
        List<Object> out = new ArrayList<>();
        if (!moderator(me)) return out;
        for (User u : l) out.add(userAdminRow(r, u));
        return out;
    }

    Map<String, Object> userAdminRow(Req r, User u) {
        return obj("user_id", u.id, "name", u.name, "ava_tm", u.avaTm, "moderator", name(u.banModerator),
                "date", u.banDate == 0 ? u.created : u.banDate, "ban", u.ban, "ban_name", banName(r, u.ban));
    }

    static String reportReason(int kind, int reason) {
        if (kind == 1) return reason == 1 ? "spam" : reason == 2 ? "offensive" : reason == 3 ? "adult" : "other";
        switch (reason) {
            case 1: return "nude";
            case 2: return "porn";
            case 3: return "sex";
            case 4: return "violence";
            case 5: return "invalid";
            case 6: return "nazi";
            case 8: return "lgbt";
            default: return "other";
        }
    }

    /** Open reports of a kind (1 comment, 2 post, 3 user), newest first, for moderators. */
    List<Object> reportList(Req r, User me, int kind) {
        List<Object> out = new ArrayList<>();
        if (!moderator(me)) return out;
        List<Report> l = new ArrayList<>();
        for (Report rep : m.reports.values()) if (rep.active && rep.kind == kind) l.add(rep);
        l.sort(Comparator.comparingInt((Report x) -> x.id).reversed());
        for (Report rep : l) {
            Map<String, Object> o;
            if (kind == 1) {
                Comment c = m.comments.get(rep.target);
                if (c == null) continue;
                o = obj("report_id", rep.id, "comment_id", c.id, "post_id", c.postId, "author_id", c.author,
                        "author", name(c.author), "ava_tm", avaTm(c.author), "comment", c.text, "comment_date", c.date,
                        "meta_type", reportReason(1, rep.reason));
                addPostFields(r, o, m.post(c.postId));
                o.put("type", c.type);
            } else if (kind == 2) {
                Post p = m.post(rep.target);
                if (p == null) continue;
                o = obj("report_id", rep.id, "post_id", p.id, "author_id", p.author, "author", name(p.author),
                        "ava_tm", avaTm(p.author), "meta_name", reportReason(2, rep.reason), "meta_date", rep.date);
                addPostFields(r, o, p);
            } else {
                o = obj("report_id", rep.id, "author_id", rep.reporter, "author", name(rep.reporter),
                        "ava_tm", avaTm(rep.reporter), "reported_id", rep.target, "reported", name(rep.target),
                        "type", reportReason(3, rep.reason), "date", rep.date);
            }
            out.add(o);
        }
        return out;
    }

    /** type 1 comment, 2 post, 3 user report; fg 0 this report, 1 all on its target, 2 all by its reporter. */
    Resp delReport(Req r, User me) {
        Report rep = m.reports.get(r.i("report_id", 0));
        if (!moderator(me) || rep == null) return Resp.json(obj("status", "ERROR", "deleted", 0));
        int fg = r.i("fg", 0), n = 0;
        for (Report x : m.reports.values())
            if (x.active && x.kind == rep.kind && (x == rep || fg == 1 && x.target == rep.target || fg == 2 && x.reporter == rep.reporter)) {
                x.active = false;
                n++;
            }
        return Resp.json(obj("status", "OK", "deleted", n));
    }

    /** act 0 read, 1 name, 2 mail, 3 password, 4 remove avatar, 5 remove background (moderator, or oneself). */
    Resp devSettings(Req r, User me) {
        int uid = r.i("uid", 0);
        User u = uid == 0 ? me : m.user(uid);
        if (u == null || (u != me && !moderator(me))) return Resp.json(obj("status", "ERROR", "state", 0));
        switch (r.i("act", 0)) {
            case 0: return Resp.json(obj("status", "OK", "state", 1, "login", u.login, "name", u.name, "mail", u.mail));
            case 1: if (!r.p("name").trim().isEmpty()) u.name = r.p("name").trim(); break;
            case 2: u.mail = r.p("mail").trim(); break;
            case 3: u.pass = r.p("pass"); break;
            case 4: removePicture(u, true); break;
            case 5: removePicture(u, false); break;
            default: return Resp.json(obj("status", "ERROR", "state", 0));
        }
        return Resp.json(obj("status", "OK", "state", 1));
    }

    /** Other accounts that used a device of uid. */
    List<Object> clones(Req r, User me) {
        List<Object> out = new ArrayList<>();
        int uid = r.i("uid", 0);
        if (!moderator(me) || m.users.get(uid) == null) return out;
        Set<String> devs = m.deviceHistory.getOrDefault(uid, Set.of());
        for (User u : m.users.values()) {
            if (u.id == uid) continue;
            for (String d : m.deviceHistory.getOrDefault(u.id, Set.of()))
                if (devs.contains(d)) {
                    out.add(userAdminRow(r, u));
                    break;
                }
        }
        return out;
    }

    // ------------------------------------------------------------------ feedback thread

    /** The caller's thread (or uid's for a moderator); a moderator with uid 0 gets the first row of every thread. */
    List<Object> feedback(Req r, User me) {
        int uid = r.i("uid", 0);
        List<Object> out = new ArrayList<>();
        if (uid == 0 && moderator(me)) {
            Set<Integer> seen = new HashSet<>();
            List<Comment> l = new ArrayList<>(m.comments.values());
            l.sort(Comparator.comparingInt((Comment c) -> c.id).reversed());
            for (Comment c : l)
                if (c.thread != 0 && c.state == 1 && seen.add(c.thread)) {
                    Map<String, Object> o = commentJson(r, c, me);
                    o.put("author_id", c.thread);
                    o.put("author", name(c.thread));
                    o.put("isMain", true);
                    out.add(o);
                }
            return out;
        }
        int thread = uid != 0 && moderator(me) ? uid : me.id;
        for (Comment c : m.comments.values()) if (c.thread == thread) out.add(commentJson(r, c, me));
        return out;
    }

    Resp feedbackPost(Req r, User me) {
        String text = r.p("text").trim();
        if (text.isEmpty()) return Resp.json(obj("error", en(r) ? "The message is empty" : "Пустое сообщение"));
        int uid = r.i("uid", 0);
        int thread = uid != 0 && moderator(me) ? uid : me.id;
        Comment parent = m.comments.get(r.i("parent_id", 0));
        if (parent != null && parent.thread != thread) parent = null;
        int rootId = parent == null ? 0 : (parent.rootId == 0 ? parent.id : parent.rootId);
        Comment c = m.newComment(0, thread, me.id, text, 0, rootId, parent == null ? 0 : parent.id);
        return Resp.json(obj("comment_id", c.id));
    }

    Resp feedbackDel(Req r, User me) {
        Comment c = m.comments.get(r.i("comment_id", 0));
        if (c == null || c.thread == 0 || (c.author != me.id && !moderator(me)))
            return Resp.json(obj("status", "ERROR"));
        c.state = 0;
        return Resp.json(obj("status", "OK"));
    }

    // ------------------------------------------------------------------ pages, registration, telemetry

    Resp page(Req r) {
        boolean en = en(r);
        int users = 0, posts = 0;
        for (User u : m.users.values()) if (!u.deleted) users++;
        for (Post p : m.posts.values()) if (!p.deleted && inFeed(p)) posts++;
        switch (r.path) {
            case "info.php":
                return Resp.html(en ? "<b>Adding a post</b><br>Pick a picture or a video, add tags and send it; a moderator checks it before it enters the feed."
                        : "<b>Добавление поста</b><br>Выберите картинку или видео, добавьте теги и отправьте; модератор проверит пост перед публикацией.");
            case "privacy.php":
                return Resp.html(en ? "<b>Terms</b><br>Be polite; no porn, violence or spam. Reported content is reviewed by moderators."
                        : "<b>Правила</b><br>Будьте вежливы; без порно, насилия и спама. Жалобы рассматривают модераторы.");
            default:
                return Resp.html((en ? "<b>About</b><br>Users: " : "<b>О приложении</b><br>Пользователей: ") + users
                        + (en ? "<br>Posts: " : "<br>Постов: ") + posts);
        }
    }

    Resp fcm(Req r, User me) {
        me.fcm = r.p("fcm");
        log(r, me);
        String dev = r.header("device-id");
        return Resp.json(obj("status", 1, "token", m.tokenOf(me), "user_device_id", dev.isEmpty() ? "no-device" : dev));
    }

    Resp telemetry(Req r, User me) {
        log(r, me);
        if ("post_error.php".equals(r.path)) {
            Post p = m.post(r.i("post_id", 0));
            if (p != null) {
                p.errors++;
                p.lastError = Model.now();
            }
        }
        return Resp.json(obj("status", 1));
    }

    void log(Req r, User me) {
        Map<String, Object> e = obj("path", r.path, "user", me.id, "date", Model.now());
        for (Map.Entry<String, List<String>> p : r.params.entrySet()) e.put(p.getKey(), String.join(",", p.getValue()));
        m.log.add(e);
    }
}
