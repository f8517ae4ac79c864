// Stand-in for the app's backend server: the one in-memory model every endpoint reads and changes.
package standin.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Users, posts and their media, reactions, views, comments, follows, blocks, tags, reports, bans,
 * moderation acts, events, chats and messages, tokens. Handlers synchronize on the instance.
 * Fields are public so that tests can read and seed the state.
 */
public final class Model {
    public static final class User {
        public int id;
        public String name = "", login = "", mail = "", pass = "";
        /** 0 user, 1 moderator, 2 admin. */
        public int role;
        public int created, lastActive, avaTm, bgTm;
        /** Media names of the avatar and background, null when none. */
        public String avatar, background;
        public boolean verify, deleted, privateProfile;
        public boolean allowMessages = true, onlyFollowing;
        public int notify = 1;
        /** Moderation: 0 none, 1 ban, 2 ignore, 4 content ban, 5 ok; with reason code, moderator and date. */
        public int ban, banFree, banReason, banModerator, banDate;
        public String fcm = "";
    }

    public static final class Media {
        public final String name, mime;
        public final byte[] data;

        Media(String name, String mime, byte[] data) {
            this.name = name;
            this.mime = mime;
            this.data = data;
        }
    }

    /** The state of a new upload, waiting in the approve queue (the app labels 0, 1, 2, 5 and 6 only). */
    public static final int WAITING = 4;

    public static final class Post {
        public int id, author, date;
        /** "image", "video" or "web". */
        public String type = "image";
        /** Media name under /media/ (unique per post), or an absolute URL for "web" posts. */
        public String media;
        /** 0 in the feed, 1 approved (getting ready for the feed: listed in it), 2 blocked, 5/6 hidden, WAITING. */
        public int state;
        public final List<Integer> tags = new ArrayList<>();
        public boolean nsfw, commentsBlocked, dev, deleted;
        /** An ad slot: the app shows a native ad here when it has one. */
        public boolean ads;
        public String md5 = "";
        public final Set<Integer> likes = new LinkedHashSet<>(), dislikes = new LinkedHashSet<>(),
                favs = new LinkedHashSet<>(), viewers = new HashSet<>();
        public int views, errors, lastError;
    }

    public static final class Tag {
        public int id;
        public String name;
        public boolean nsfw;
    }

    public static final class Comment {
        public int id, postId, rootId, parentId, author, date, type;
        /** For feedback-thread rows: the user whose thread it is (0 for post comments). */
        public int thread;
        public String text = "";
        /** 1 visible, 0 deleted. */
        public int state = 1;
        public final Set<Integer> likes = new HashSet<>(), dislikes = new HashSet<>(), reporters = new HashSet<>();
    }

    public static final class Report {
        /** kind 1 comment, 2 post, 3 user. */
        public int id, kind, target, reporter, reason, date;
        public boolean active = true;
    }

    public static final class Event {
        /** type 1 follow, 2 comment on the user's post, 3 reply to the user's comment. */
        public int id, user, type, date, actor, postId, commentId, parentCommentId;
    }

    public static final class Chat {
        public int id, a, b;
        /** Per user: marker 0 none, 1 unread, 2 seen/archived; deleted for that user. */
        public final Map<Integer, Integer> state = new HashMap<>();
        public final Set<Integer> deletedFor = new HashSet<>();
        public final List<Message> messages = new ArrayList<>();

        public int other(int uid) {
            return uid == a ? b : a;
        }
    }

    public static final class Message {
        public int id, chat, user, type, replyId, date;
        public String text = "";
        /** 1 sent, 2 delivered (fetched by the peer), 4 read. */
        public int read = 1;
        /** The read value the sender was last told about. */
        public int told = 1;
        public boolean deleted;
    }

    public static final class ModAct {
        /** type 1..4 (the moderation log filter: new, approved, rejected, hidden); state = the post state set. */
        public int id, moderator, postId, type, state, date;
    }

    public static final class Sticker {
        public String id, media;
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<String, Integer> devices = new HashMap<>();
    public final Map<String, Integer> tokens = new HashMap<>();
    /** user -> every device id it was seen with (accounts sharing a device are "clones"). */
    public final Map<Integer, Set<String>> deviceHistory = new HashMap<>();
    public final Map<String, Media> media = new HashMap<>();
    public final Map<Integer, Post> posts = new LinkedHashMap<>();
    public final Map<Integer, Tag> tags = new LinkedHashMap<>();
    public final Map<Integer, Comment> comments = new LinkedHashMap<>();
    public final Map<Integer, Report> reports = new LinkedHashMap<>();
    public final List<Event> events = new ArrayList<>();
    public final Map<Integer, Chat> chats = new LinkedHashMap<>();
    public final List<ModAct> modActs = new ArrayList<>();
    public final List<Sticker> stickers = new ArrayList<>();
    /** follower -> users followed; owner -> followers the owner removed (act 4, undone by act 3). */
    public final Map<Integer, Set<Integer>> follows = new HashMap<>(), removedFollowers = new HashMap<>();
    /** owner -> (blocked user -> bt 1 block / 2 ignore); owner -> blocked tag ids. */
    public final Map<Integer, Map<Integer, Integer>> userBlocks = new HashMap<>();
    public final Map<Integer, Set<Integer>> tagBlocks = new HashMap<>();
    /** Fire-and-forget calls (extra, callback, post_error, confirmation, ads impression, fcm): endpoint and params. */
    public final List<Map<String, Object>> log = new ArrayList<>();
    /** Ads on: check.php tells the app to show banners, full-screen ads and to report impressions. */
    public boolean adsOn;

    private int nextUser = 1, nextPost = 1, nextTag = 1, nextComment = 1, nextReport = 1, nextEvent = 1,
            nextChat = 1, nextMessage = 2, nextAct = 1;
    private final SecureRandom random = new SecureRandom();

    public static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---- users and identity

    public synchronized User newUser(String name) {
        User u = new User();
        u.id = nextUser++;
        u.name = name == null || name.isEmpty() ? "user" + u.id : name;
        u.login = u.name;
        u.created = u.lastActive = now();
        users.put(u.id, u);
        return u;
    }

    public synchronized String newToken(User u) {
        String t = randomHex(16);
        tokens.put(t, u.id);
        return t;
    }

    /** The token a user holds (one is made when none exists). */
    public synchronized String tokenOf(User u) {
        for (Map.Entry<String, Integer> e : tokens.entrySet()) if (e.getValue() == u.id) return e.getKey();
        return newToken(u);
    }

    /** The caller: a known token first, else the user bound to the device id; a new device becomes a user. */
    public synchronized User identify(String token, String deviceId) {
        String dev = deviceId == null || deviceId.isEmpty() ? "no-device" : deviceId;
        Integer id = token == null || token.isEmpty() ? null : tokens.get(token);
        if (id != null && users.containsKey(id) && !users.get(id).deleted) return touch(users.get(id), dev);
        id = devices.get(dev);
        if (id != null && users.containsKey(id) && !users.get(id).deleted) return touch(users.get(id), dev);
        User u = newUser(null);
        devices.put(dev, u.id);
        return touch(u, dev);
    }

    private User touch(User u, String dev) {
        u.lastActive = now();
        deviceHistory.computeIfAbsent(u.id, x -> new HashSet<>()).add(dev);
        return u;
    }

    public synchronized User user(int id) {
        User u = users.get(id);
        return u == null || u.deleted ? null : u;
    }

    public synchronized boolean isFollowing(int follower, int followee) {
        return follows.getOrDefault(follower, Set.of()).contains(followee);
    }

    public synchronized int blockType(int owner, int target) {
        return userBlocks.getOrDefault(owner, Map.of()).getOrDefault(target, 0);
    }

    // ---- media, tags, posts

    public synchronized Media putMedia(String name, byte[] data) {
        Media m = new Media(name, Images.mimeOf(name), data);
        media.put(name, m);
        return m;
    }

    /** A unique media name "p<post>_<random>.<ext>" (unique file-name tail of post_content). */
    public synchronized String mediaName(String prefix, String ext) {
        String n;
        do n = prefix + "_" + randomHex(4) + "." + ext; while (media.containsKey(n));
        return n;
    }

    public synchronized Tag tag(String name) {
        String n = name.trim();
        for (Tag t : tags.values()) if (t.name.equalsIgnoreCase(n)) return t;
        Tag t = new Tag();
        t.id = nextTag++;
        t.name = n;
        tags.put(t.id, t);
        return t;
    }

    public synchronized Post newPost(int author, String type, String ext, byte[] data, int state) {
        Post p = new Post();
        p.id = nextPost++;
        p.author = author;
        p.type = type;
        p.date = now();
        p.state = state;
        p.media = mediaName("p" + p.id, ext);
        p.md5 = Api.md5(data);
        putMedia(p.media, data);
        posts.put(p.id, p);
        return p;
    }

    public synchronized Post post(int id) {
        Post p = posts.get(id);
        return p == null || p.deleted ? null : p;
    }

    public synchronized int commentCount(int postId) {
        int n = 0;
        for (Comment c : comments.values()) if (c.postId == postId && c.thread == 0 && c.state == 1) n++;
        return n;
    }

    // ---- comments, reports, events, moderation

    public synchronized Comment newComment(int postId, int thread, int author, String text, int type, int rootId, int parentId) {
        Comment c = new Comment();
        c.id = nextComment++;
        c.postId = postId;
        c.thread = thread;
        c.author = author;
        c.text = text;
        c.type = type;
        c.rootId = rootId;
        c.parentId = parentId;
        c.date = now();
        comments.put(c.id, c);
        return c;
    }

    public synchronized Report newReport(int kind, int target, int reporter, int reason) {
        for (Report r : reports.values())
            if (r.active && r.kind == kind && r.target == target && r.reporter == reporter) {
                r.reason = reason;
                return r;
            }
        Report r = new Report();
        r.id = nextReport++;
        r.kind = kind;
        r.target = target;
        r.reporter = reporter;
        r.reason = reason;
        r.date = now();
        reports.put(r.id, r);
        return r;
    }

    public synchronized void event(int user, int type, int actor, int postId, int commentId, int parentCommentId) {
        if (user == actor || user == 0) return;
        Event e = new Event();
        e.id = nextEvent++;
        e.user = user;
        e.type = type;
        e.date = now();
        e.actor = actor;
        e.postId = postId;
        e.commentId = commentId;
        e.parentCommentId = parentCommentId;
        events.add(e);
    }

    public synchronized ModAct modAct(int moderator, int postId, int type, int state) {
        ModAct a = new ModAct();
        a.id = nextAct++;
        a.moderator = moderator;
        a.postId = postId;
        a.type = type;
        a.state = state;
        a.date = now();
        modActs.add(a);
        return a;
    }

    // ---- chat

    public synchronized Chat chatBetween(int a, int b, boolean create) {
        for (Chat c : chats.values()) if ((c.a == a && c.b == b) || (c.a == b && c.b == a)) return c;
        if (!create) return null;
        Chat c = new Chat();
        c.id = nextChat++;
        c.a = a;
        c.b = b;
        chats.put(c.id, c);
        return c;
    }

    public synchronized Message newMessage(Chat c, int user, String text, int type, int replyId) {
        Message m = new Message();
        m.id = nextMessage++;
        m.chat = c.id;
        m.user = user;
        m.text = text;
        m.type = type;
        m.replyId = replyId;
        m.date = now();
        c.messages.add(m);
        c.deletedFor.clear();
        return m;
    }

    // ---- seed

    /** Default stickers and nothing else: the state of a fresh server. */
    public Model() {
        for (int i = 1; i <= 6; i++) {
            Sticker s = new Sticker();
            s.id = "st" + i;
            s.media = "sticker_" + i + ".png";
            putMedia(s.media, Images.solid(128, 128, Images.colorFor(40 + i), "png"));
            stickers.add(s);
        }
    }

    /**
     * Loads a seed file: {"users":[{id,name,login,mail,role,device,token}], "posts":[{id,author,type,
     * color,format,file,url,tags[],state,nsfw,date,likes[],dislikes[],favs[]}], "comments":[{post,author,
     * text,reply_to}], "follows":[[follower,followee]]}. Ids given in the file are kept.
     */
    @SuppressWarnings("unchecked")
    public synchronized void seed(Path file) throws IOException {
        Map<String, Object> root = (Map<String, Object>) Json.parse(Files.readString(file));
        int t = now();
        for (Object o : (List<Object>) root.getOrDefault("users", List.of())) {
            Map<String, Object> m = (Map<String, Object>) o;
            int id = num(m.get("id"), nextUser), saved = nextUser;
            if (!users.containsKey(id)) nextUser = id;
            User u = newUser(str(m.get("name"), null));
            nextUser = Math.max(saved, u.id + 1);
            u.login = str(m.get("login"), u.name);
            u.mail = str(m.get("mail"), "");
            u.role = num(m.get("role"), 0);
            u.created = u.lastActive = t - num(m.get("age_days"), 30) * 86400;
            if (m.get("device") != null) devices.put(str(m.get("device"), ""), u.id);
            if (m.get("token") != null) tokens.put(str(m.get("token"), ""), u.id);
        }
        int k = 0;
        List<Object> ps = (List<Object>) root.getOrDefault("posts", List.of());
        for (Object o : ps) {
            Map<String, Object> m = (Map<String, Object>) o;
            int id = num(m.get("id"), nextPost), saved = nextPost;
            if (!posts.containsKey(id)) nextPost = id;
            String type = str(m.get("type"), "image");
            int state = num(m.get("state"), 0);
            int author = num(m.get("author"), 1);
            Post p;
            if ("web".equals(type)) {
                p = newPost(author, type, "png", Images.solid(320, 240, Images.colorFor(nextPost), "png"), state);
                media.remove(p.media);
                p.media = str(m.get("url"), "about:blank");
            } else if (m.get("file") != null) {
                Path f = file.resolveSibling(str(m.get("file"), ""));
                String n = f.getFileName().toString();
                p = newPost(author, type, n.substring(n.lastIndexOf('.') + 1), Files.readAllBytes(f), state);
            } else {
                String fmt = str(m.get("format"), "png");
                p = newPost(author, type, fmt, Images.solid(480, 360, Images.parse(str(m.get("color"), ""), nextPost), fmt), state);
            }
            nextPost = Math.max(saved, p.id + 1);
            p.date = num(m.get("date"), t - (ps.size() - k) * 600);
            p.nsfw = Boolean.TRUE.equals(m.get("nsfw"));
            for (Object tg : (List<Object>) m.getOrDefault("tags", List.of())) p.tags.add(tag(str(tg, "")).id);
            for (Object u : (List<Object>) m.getOrDefault("likes", List.of())) p.likes.add(num(u, 0));
            for (Object u : (List<Object>) m.getOrDefault("dislikes", List.of())) p.dislikes.add(num(u, 0));
            for (Object u : (List<Object>) m.getOrDefault("favs", List.of())) p.favs.add(num(u, 0));
            k++;
        }
        Map<Integer, Integer> byIndex = new HashMap<>();
        int idx = 0;
        for (Object o : (List<Object>) root.getOrDefault("comments", List.of())) {
            Map<String, Object> m = (Map<String, Object>) o;
            int parent = m.get("reply_to") == null ? 0 : byIndex.getOrDefault(num(m.get("reply_to"), -1), 0);
            int rootId = parent == 0 ? 0 : (comments.get(parent).rootId == 0 ? parent : comments.get(parent).rootId);
            Comment c = newComment(num(m.get("post"), 1), 0, num(m.get("author"), 1), str(m.get("text"), ""), 0, rootId, parent);
            byIndex.put(idx++, c.id);
        }
        for (Object o : (List<Object>) root.getOrDefault("follows", List.of())) {
            List<Object> pair = (List<Object>) o;
            follows.computeIfAbsent(num(pair.get(0), 0), x -> new LinkedHashSet<>()).add(num(pair.get(1), 0));
        }
    }

    private static int num(Object o, int def) {
        if (o instanceof Number) return ((Number) o).intValue();
        if (o instanceof String) {
            try {
                return Integer.parseInt((String) o);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    private static String str(Object o, String def) {
        return o == null ? def : o.toString();
    }
}
