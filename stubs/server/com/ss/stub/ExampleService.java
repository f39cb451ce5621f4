// Stands in for https://api.example: the feedback conversation that FeedbackThread reads and posts to
// (/feedback/1/list/, /feedback/1/post_message/), and the in-app alerts (/notice/1/alerts/, AlertThread),
// notices (/notice/1/notices/, NotifyService) and recommended apps (/recommend/1/apps/, BaseRecommendFragment)
// from stubs/data/notices.tsv, filtered by app_name, with an icon made for each app (/recommend/1/icon/).
package com.ss.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ExampleService implements HttpHandler {
    static final String HOST = "api.example";
    /** Seconds from a posted message to its automatic reply. */
    static final long REPLY_DELAY = 2;
    /** The recommended apps' icons, one made for each package name. */
    static final String ICON_PATH = "/recommend/1/icon/";

    /** Rows of notices.tsv: kind app id seconds title text button url package ("-" read as empty). */
    private final List<String[]> rows = new ArrayList<>();
    private final long startMillis = System.currentTimeMillis();
    /** Feedback messages by app key, in the order posted; type 0 the user's, 1 a reply. */
    private final Map<String, List<Message>> conversations = new HashMap<>();
    private long nextMessageId = 1;

    ExampleService(Path dataDir) throws IOException {
        for (String line : Files.readAllLines(dataDir.resolve("notices.tsv"), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] c = line.split("\t", -1);
            if (c.length != 9) {
                throw new IOException("expected 9 columns: " + line);
            }
            for (int i = 0; i < c.length; i++) {
                c[i] = "-".equals(c[i]) ? "" : c[i];
            }
            rows.add(c);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Http.query(ex);
        switch (path.endsWith("/") ? path : path + "/") {
            case "/feedback/1/list/":
                feedbackList(ex, required(q, "appkey"));
                return;
            case "/feedback/1/post_message/":
                if (!"POST".equals(ex.getRequestMethod())) {
                    throw new IllegalArgumentException("post_message takes a POST");
                }
                postMessage(required(q, "appkey"), required(q, "content"), q.get("uuid"));
                Http.json(ex, new Json().put("message", "success").toString());
                return;
            case "/notice/1/alerts/":
                List<Json> alerts = new ArrayList<>();
                for (String[] r : rows("alert", required(q, "app_name"))) {
                    alerts.add(new Json().put("rule_id", Long.valueOf(r[2])).put("latency", Integer.valueOf(r[3]))
                            .put("title", r[4]).put("content", r[5]).put("button_text", r[6]).put("action_url", r[7]));
                }
                success(ex, alerts, null);
                return;
            case "/notice/1/notices/":
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                List<Json> notices = new ArrayList<>();
                for (String[] r : rows("notice", required(q, "app_name"))) {
                    String time = fmt.format(new Date(startMillis + Long.parseLong(r[3]) * 1000));
                    notices.add(new Json().put("rule_id", Long.valueOf(r[2])).put("time", time).put("title", r[4])
                            .put("content", r[5]).put("action_url", r[7]).put("package", r[8]));
                }
                success(ex, notices, null);
                return;
            case "/recommend/1/apps/":
                String app = required(q, "app_name");
                List<Json> apps = new ArrayList<>();
                for (String[] r : rows("app", app)) {
                    apps.add(recommended(r));
                }
                List<String[]> banners = rows("banner", app);
                success(ex, apps, banners.isEmpty() ? null : recommended(banners.get(0)));
                return;
            default:
        }
        if (path.startsWith(ICON_PATH) && path.endsWith(".png")) {
            Http.send(ex, 200, "image/png", SdkService.avatar(path.substring(ICON_PATH.length(), path.length() - 4)));
        } else {
            Http.notFound(ex);
        }
    }

    private static String required(Map<String, String> m, String name) {
        String v = m.get(name);
        if (v == null || v.isEmpty()) {
            throw new IllegalArgumentException("missing " + name);
        }
        return v;
    }

    /** The conversation of the app key up to now: replies show once their time has come. */
    private synchronized void feedbackList(HttpExchange ex, String appKey) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        List<Json> shown = new ArrayList<>();
        for (Message m : conversations.getOrDefault(appKey, new ArrayList<>())) {
            if (m.pubDate <= now) {
                shown.add(m.toJson());
            }
        }
        success(ex, shown, null);
    }

    /** Stores the message and its automatic reply, due REPLY_DELAY seconds later. */
    private synchronized void postMessage(String appKey, String content, String uuid) {
        long now = System.currentTimeMillis() / 1000;
        List<Message> items = conversations.computeIfAbsent(appKey, k -> new ArrayList<>());
        items.add(new Message(nextMessageId++, appKey, uuid, content, now, 0));
        String[] words = content.trim().split("\\s+");
        String start = String.join(" ", Arrays.asList(words).subList(0, Math.min(4, words.length)));
        items.add(new Message(nextMessageId++, appKey, uuid,
                "Thanks for your feedback: " + start + (words.length > 4 ? " ..." : ""), now + REPLY_DELAY, 1));
    }

    /** The rows of the kind for the app, including the rows for every app (*). */
    private List<String[]> rows(String kind, String app) {
        List<String[]> m = new ArrayList<>();
        for (String[] r : rows) {
            if (r[0].equals(kind) && (r[1].equals(app) || r[1].equals("*"))) {
                m.add(r);
            }
        }
        return m;
    }

    private static Json recommended(String[] r) {
        return new Json().put("name", r[4]).put("package", r[8]).put("desc", r[5]).put("download_url", r[7])
                .put("icon_url", "https://" + HOST + ICON_PATH + r[8] + ".png");
    }

    private static void success(HttpExchange ex, List<Json> data, Json banner) throws IOException {
        Json answer = new Json().put("message", "success").put("data", data);
        if (banner != null) {
            answer.put("banner", banner);
        }
        Http.json(ex, answer.toString());
    }

    /** One feedback message; pubDate in epoch seconds. */
    private static final class Message {
        final long id;
        final String appKey;
        final String uuid;
        final String content;
        final long pubDate;
        final int type;

        Message(long id, String appKey, String uuid, String content, long pubDate, int type) {
            this.id = id;
            this.appKey = appKey;
            this.uuid = uuid == null ? "" : uuid;
            this.content = content;
            this.pubDate = pubDate;
            this.type = type;
        }

        /** The item FeedbackThread parses; it reads every field with optString. */
        Json toJson() {
            return new Json().put("id", String.valueOf(id)).put("api_key", appKey).put("uuid", uuid)
                    .put("content", content).put("pub_date", String.valueOf(pubDate)).put("type", String.valueOf(type));
        }
    }
}
