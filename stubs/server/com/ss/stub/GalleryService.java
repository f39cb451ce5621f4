// Stands in for the gallery list server https://api.gallery.example that GalleryQueryThread queries:
// /gallery/1/rank/, /gallery/1/recent/ and /gallery/1/top/ lists, the pictures' image files under
// /image/<id>/<large|bmiddle|thumbnail>.<jpg|gif>, and a small share page /share/<id>/.
package com.ss.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class GalleryService implements HttpHandler {
    static final String HOST = "api.gallery.example";
    static final String BASE = "https://" + HOST;
    private static final int DEFAULT_COUNT = 20;

    private final GalleryStore store;
    /** Request path of every image, e.g. /image/101/large.jpg, to its file. */
    private final Map<String, Path> imageFiles = new HashMap<>();
    private final Map<String, GalleryPicture> sharePages = new HashMap<>();

    GalleryService(Path dataDir) throws IOException {
        store = new GalleryStore(dataDir);
        for (GalleryPicture p : store.all()) {
            for (int s = 0; s < GalleryPicture.SIZES.length; s++) {
                imageFiles.put(p.imagePath(s), store.images.resolve(p.files[s]));
            }
            sharePages.put(p.sharePath(), p);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Http.query(ex);
        switch (path.endsWith("/") ? path : path + "/") {
            case "/gallery/1/rank/":
                list(ex, store.rank("1".equals(q.get("gif_deny")), Http.number(q, "min_rank"),
                        Http.number(q, "max_rank")), 0, q);
                return;
            case "/gallery/1/recent/":
                list(ex, store.recent(tag(q), Http.number(q, "min_behot_time"), Http.number(q, "max_behot_time")), 0, q);
                return;
            case "/gallery/1/top/":
                list(ex, store.top(tag(q), Http.number(q, "days")), Http.number(q, "offset", 0), q);
                return;
            default:
        }
        Path file = imageFiles.get(path);
        GalleryPicture shared = sharePages.get(path);
        if (file != null) {
            Http.send(ex, 200, ImageInfo.contentType(file.toString()), Files.readAllBytes(file));
        } else if (shared != null) {
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + shared.desc
                    + "</title></head><body><img src=\"" + BASE + shared.imagePath(0) + "\"><p>" + shared.desc
                    + "</p></body></html>";
            Http.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else {
            Http.notFound(ex);
        }
    }

    private static String tag(Map<String, String> q) {
        String tag = q.get("tag");
        if (tag == null || tag.isEmpty()) {
            throw new IllegalArgumentException("missing tag");
        }
        return tag;
    }

    /** Answers one page of the matches: offset..offset+count, total_number counting every match. */
    private static void list(HttpExchange ex, List<GalleryPicture> matches, int offset, Map<String, String> q)
            throws IOException {
        int count = Http.number(q, "count", DEFAULT_COUNT);
        if (offset < 0 || count < 0) {
            throw new IllegalArgumentException("negative offset or count");
        }
        count = count == 0 ? DEFAULT_COUNT : count;
        List<Json> data = new ArrayList<>();
        for (int i = offset; i < matches.size() && i < (long) offset + count; i++) {
            data.add(matches.get(i).toJson(BASE));
        }
        Http.json(ex, new Json().put("message", "success").put("total_number", matches.size()).put("data", data)
                .toString());
    }
}
