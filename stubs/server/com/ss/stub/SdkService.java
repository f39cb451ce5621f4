// Stands in for the SDK service (sign-in through the sharing platforms, sharing, comments, digg and
// bury) that the app reaches as https://api.sdk-service.example (SpipeData), https://api.sdk.example
// (StatesThread) and https://api.snssdk.com (ActionThread, CommentsThread, PostMessageThread): one
// service for the three hosts, its state in memory, seeded with the comments of
// stubs/data/sdk_comments.tsv. Items are named by data_url (or, where a client sends none, by the id
// an earlier request gave with its data_url).
//   /auth/login/?mid&platform[&session_key]  an HTML page that redirects to
//                                            snssdk<mid>://auth/?session_key=<session>; connects the
//                                            platform to that session (a new one when none is known)
//   /auth/logout/?platform&session_key       disconnects the platform
//   /auth/get_connects/?session_key          the session's platforms, expired_time in seconds
//   /data/get_item_summary/                  counts, the user's flags, the newest comments_number comments
//   /data/get_comments/                      a page (offset, count) of comments, newest first; with
//                                            total_number_only (CommentsThread POSTs it) the count alone
//   /data/post_message/ (POST)               a comment under the first given platform the session has;
//                                            is_comment=0 (share_only) shares it without listing it
//   /data/item_action/                       digg bury favorite unfavorite download; the user is the
//                                            session, else the uuid; a second digg or bury by one user
//                                            answers error with data.action_exist
//   /avatar/<name>.png                       a small avatar picture, made at first request
// Errors are {"message":"error","data":{"name":...}}: session_expired for a session the service does
// not know and for the key "expired_session"; invalid_data_url for an item that is not an http(s) URL.
package com.ss.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class SdkService implements HttpHandler {
    static final String[] HOSTS = {"api.sdk-service.example", "api.sdk.example", "api.snssdk.com"};
    static final String AVATAR_BASE = "http://api.sdk-service.example/avatar/";
    /** A session key that always answers session_expired. */
    static final String EXPIRED_SESSION = "expired_session";
    /** How long a platform stays connected after login. */
    static final long CONNECT_SECONDS = 30L * 86400;
    private static final int DEFAULT_COUNT = 20;
    private static final int AVATAR_SIZE = 64;

    private final Map<String, Item> items = new HashMap<>();
    private final Map<Long, Item> itemsById = new HashMap<>();
    private final Map<String, Map<String, Connect>> sessions = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    private long lastCommentId = 1000;

    /** The one service, under each of its host names. */
    static Map<String, HttpHandler> byHost(Path dataDir) throws IOException {
        SdkService sdk = new SdkService(dataDir);
        Map<String, HttpHandler> m = new HashMap<>();
        for (String host : HOSTS) {
            m.put(host, sdk);
        }
        return m;
    }

    SdkService(Path dataDir) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        for (String line : Files.readAllLines(dataDir.resolve("sdk_comments.tsv"), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] c = line.split("\t", -1);
            if (c.length != 5) {
                throw new IOException("expected 5 columns: " + line);
            }
            Comment cm = new Comment(++lastCommentId, now - Long.parseLong(c[1]) * 60, c[2], c[3], c[4]);
            List<Comment> list = item(c[0], 0).comments;
            int i = 0;
            while (i < list.size() && list.get(i).timestamp > cm.timestamp) {
                i++;
            }
            list.add(i, cm);
        }
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Http.query(ex);
        switch (path.endsWith("/") ? path : path + "/") {
            case "/auth/login/":
                login(ex, q);
                return;
            case "/auth/logout/":
                logout(ex, q);
                return;
            case "/auth/get_connects/":
                connects(ex, q);
                return;
            case "/data/get_item_summary/":
                summary(ex, q);
                return;
            case "/data/get_comments/":
                comments(ex, q);
                return;
            case "/data/post_message/":
                post(ex, q);
                return;
            case "/data/item_action/":
                action(ex, q);
                return;
            default:
        }
        if (path.startsWith("/avatar/") && path.endsWith(".png")) {
            String name = path.substring("/avatar/".length(), path.length() - ".png".length());
            byte[] png = avatars.get(name);
            if (png == null) {
                png = avatar(name);
                avatars.put(name, png);
            }
            Http.send(ex, 200, "image/png", png);
        } else {
            Http.notFound(ex);
        }
    }

    private void login(HttpExchange ex, Map<String, String> q) throws IOException {
        String mid = required(q, "mid");
        String platform = required(q, "platform");
        String session = q.get("session_key");
        if (connects(session) == null) {
            session = UUID.randomUUID().toString().replace("-", "");
            sessions.put(session, new LinkedHashMap<>());
        }
        long expire = System.currentTimeMillis() / 1000 + CONNECT_SECONDS;
        connects(session).put(platform, new Connect(platform, platform + "_user", expire));
        String callback = "snssdk" + mid + "://auth/?session_key=" + session + "&platform=" + encode(platform);
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Login</title>"
                + "<meta http-equiv=\"refresh\" content=\"0;url=" + callback + "\"></head><body>"
                + "<p>Logged in to " + platform + ".</p><a id=\"callback\" href=\"" + callback + "\">Continue</a>"
                + "</body></html>";
        Http.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private void logout(HttpExchange ex, Map<String, String> q) throws IOException {
        Map<String, Connect> connects = connects(q.get("session_key"));
        if (connects == null) {
            Http.json(ex, error("session_expired"));
            return;
        }
        connects.remove(required(q, "platform"));
        Http.json(ex, new Json().put("message", "success").toString());
    }

    private void connects(HttpExchange ex, Map<String, String> q) throws IOException {
        Map<String, Connect> connects = connects(q.get("session_key"));
        if (connects == null) {
            Http.json(ex, error("session_expired"));
            return;
        }
        List<Json> data = new ArrayList<>();
        for (Connect c : connects.values()) {
            data.add(new Json().put("platform", c.platform).put("expired_time", c.expire)
                    .put("platform_screen_name", c.nickname).put("profile_image_url", avatarUrl(c.nickname)));
        }
        Http.json(ex, new Json().put("message", "success").put("data", data).toString());
    }

    private void summary(HttpExchange ex, Map<String, String> q) throws IOException {
        required(q, "mid");
        Item item = knownItem(q);
        if (item == null) {
            Http.json(ex, error("invalid_data_url"));
            return;
        }
        String user = user(q);
        int n = Math.max(0, Http.number(q, "comments_number", 5));
        List<Json> comments = new ArrayList<>();
        for (int i = 0; i < n && i < item.comments.size(); i++) {
            comments.add(item.comments.get(i).toJson());
        }
        Json data = new Json()
                .put("comments_total_number", item.comments.size())
                .put("actions", new Json().put("digg", item.count("digg")).put("bury", item.count("bury"))
                        .put("favorite", item.count("favorite")).put("download", item.count("download")))
                .put("user_actions", new Json().put("user_digg", item.did("digg", user))
                        .put("user_bury", item.did("bury", user)).put("user_favorite", item.did("favorite", user)))
                .put("comments", comments);
        Http.json(ex, new Json().put("message", "success").put("data", data).toString());
    }

    private void comments(HttpExchange ex, Map<String, String> q) throws IOException {
        Item item = findItem(q);
        List<Comment> all = item == null ? new ArrayList<>() : item.comments;
        Json answer = new Json().put("message", "success").put("total_number", all.size());
        if (!"true".equals(q.get("total_number_only"))) {
            int offset = Http.number(q, "offset", 0);
            int count = Http.number(q, "count", DEFAULT_COUNT);
            if (offset < 0 || count < 0) {
                throw new IllegalArgumentException("negative offset or count");
            }
            List<Json> data = new ArrayList<>();
            for (int i = offset; i < all.size() && i < (long) offset + count; i++) {
                data.add(all.get(i).toJson());
            }
            answer.put("data", data);
        }
        Http.json(ex, answer.toString());
    }

    private void post(HttpExchange ex, Map<String, String> q) throws IOException {
        Map<String, Connect> connects = connects(q.get("session_key"));
        if (connects == null) {
            Http.json(ex, error("session_expired"));
            return;
        }
        Item item = knownItem(q);
        String text = q.getOrDefault("status", "").trim();
        Connect from = null;
        long now = System.currentTimeMillis() / 1000;
        for (String p : q.getOrDefault("platform", "").split(",")) {
            Connect c = connects.get(p);
            if (from == null && c != null && c.expire > now) {
                from = c;
            }
        }
        if (item == null) {
            Http.json(ex, error("invalid_data_url"));
        } else if (text.isEmpty()) {
            Http.json(ex, error("empty_status"));
        } else if (from == null) {
            Http.json(ex, error("no_connected_platform"));
        } else {
            Comment c = new Comment(++lastCommentId, now, from.nickname, from.platform, text);
            if (!"0".equals(q.get("is_comment"))) {
                item.comments.add(0, c);
            }
            Http.json(ex, new Json().put("message", "success").put("data", c.toJson()).toString());
        }
    }

    private void action(HttpExchange ex, Map<String, String> q) throws IOException {
        required(q, "mid");
        String action = required(q, "action");
        Item item = knownItem(q);
        if (item == null) {
            Http.json(ex, error("invalid_data_url"));
            return;
        }
        String user = user(q);
        String exist = null;
        switch (action) {
            case "digg":
            case "bury":
                exist = item.did("digg", user) > 0 ? "digg" : item.did("bury", user) > 0 ? "bury" : null;
                break;
            case "favorite":
                exist = item.did("favorite", user) > 0 ? "favorite" : null;
                break;
            case "unfavorite":
                if (item.did("favorite", user) > 0 || user == null) {
                    item.add("favorite", -1);
                    item.users("favorite").remove(user);
                }
                Http.json(ex, new Json().put("message", "success").put("total_number", item.count("favorite"))
                        .toString());
                return;
            case "download":
                break;
            default:
                Http.json(ex, error("invalid_action"));
                return;
        }
        if (exist != null) {
            Http.json(ex, new Json().put("message", "error").put("total_number", item.count(action))
                    .put("data", new Json().put("name", "action_exist").put("action_exist", exist)).toString());
            return;
        }
        item.add(action, 1);
        if (user != null) {
            item.users(action).add(user);
        }
        Http.json(ex, new Json().put("message", "success").put("total_number", item.count(action)).toString());
    }

    /** The session's platforms, or null for a session the service does not know or has expired. */
    private Map<String, Connect> connects(String session) {
        return session == null || EXPIRED_SESSION.equals(session) ? null : sessions.get(session);
    }

    /** Who acts: the session when the service knows it, else the device's uuid; null for nobody known. */
    private String user(Map<String, String> q) {
        String session = q.get("session_key");
        if (connects(session) != null) {
            return "session:" + session;
        }
        String uuid = q.get("uuid");
        return uuid == null || uuid.isEmpty() ? null : "uuid:" + uuid;
    }

    /** The item of the request's data_url, made on first use; null when data_url is not an http(s) URL. */
    private Item knownItem(Map<String, String> q) {
        String url = q.get("data_url");
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return null;
        }
        return item(url, Http.number(q, "id", 0));
    }

    /** The item by data_url, else by id; null when neither names an item the service has. */
    private Item findItem(Map<String, String> q) {
        String url = q.get("data_url");
        if (url != null && !url.isEmpty()) {
            return items.get(url);
        }
        return itemsById.get((long) Http.number(q, "id", 0));
    }

    private Item item(String url, long id) {
        Item item = items.computeIfAbsent(url, u -> new Item());
        if (id > 0) {
            itemsById.put(id, item);
        }
        return item;
    }

    private static String required(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null || v.isEmpty()) {
            throw new IllegalArgumentException("missing " + name);
        }
        return v;
    }

    private static String error(String name) {
        return new Json().put("message", "error").put("data", new Json().put("name", name)).toString();
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String avatarUrl(String userName) {
        return AVATAR_BASE + encode(userName).replace("+", "%20") + ".png";
    }

    /**
     * A square in a color of the name with a lighter disc in the middle, as a PNG written by hand
     * (java.awt would load native libraries beside Robolectric's).
     */
    static byte[] avatar(String name) throws IOException {
        int h = name.hashCode();
        int[] dark = {60 + (h & 0x7f), 60 + (h >> 8 & 0x7f), 60 + (h >> 16 & 0x7f)};
        int c = AVATAR_SIZE / 2;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < AVATAR_SIZE; y++) {
            pixels.write(0); // filter: none
            for (int x = 0; x < AVATAR_SIZE; x++) {
                boolean in = (x - c) * (x - c) + (y - c) * (y - c) < c * c / 2;
                for (int v : dark) {
                    pixels.write(in ? (v + 255) / 2 : v);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(AVATAR_SIZE).putInt(AVATAR_SIZE);
        ihdr.put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0); // 8-bit RGB
        chunk(out, "IHDR", ihdr.array());
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            pixels.writeTo(z);
        }
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** Counts per action, who did them, and the comments newest first. */
    private static final class Item {
        final List<Comment> comments = new ArrayList<>();
        final Map<String, Integer> counts = new HashMap<>();
        final Map<String, Set<String>> users = new HashMap<>();

        int count(String action) {
            return counts.getOrDefault(action, 0);
        }

        void add(String action, int n) {
            counts.put(action, Math.max(0, count(action) + n));
        }

        Set<String> users(String action) {
            return users.computeIfAbsent(action, a -> new HashSet<>());
        }

        int did(String action, String user) {
            return user != null && users(action).contains(user) ? 1 : 0;
        }
    }

    private static final class Comment {
        final long id;
        final long timestamp;
        final String userName;
        final String platform;
        final String text;

        Comment(long id, long timestamp, String userName, String platform, String text) {
            this.id = id;
            this.timestamp = timestamp;
            this.userName = userName;
            this.platform = platform;
            this.text = text;
        }

        Json toJson() {
            return new Json().put("id", id).put("timestamp", timestamp).put("user_name", userName)
                    .put("text", text).put("platform", platform).put("user_profile_image_url", avatarUrl(userName));
        }
    }

    private static final class Connect {
        final String platform;
        final String nickname;
        final long expire;

        Connect(String platform, String nickname, long expire) {
            this.platform = platform;
            this.nickname = nickname;
            this.expire = expire;
        }
    }
}
