// The pictures of the gallery list stand-in, loaded from stubs/data/pictures.tsv into memory, and the
// three list queries (rank feed, recent by tag, top by tag) with their filters and orders.
package com.ss.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class GalleryStore {
    private final Map<Long, GalleryPicture> byId = new LinkedHashMap<>();
    final Path images;

    GalleryStore(Path dataDir) throws IOException {
        images = dataDir.resolve("images");
        long now = System.currentTimeMillis() / 1000;
        for (String line : Files.readAllLines(dataDir.resolve("pictures.tsv"), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                GalleryPicture p = new GalleryPicture(line, images, now);
                if (byId.put(p.id, p) != null) {
                    throw new IOException("duplicate id " + p.id);
                }
            }
        }
    }

    List<GalleryPicture> all() {
        return Collections.unmodifiableList(new ArrayList<>(byId.values()));
    }

    GalleryPicture get(long id) {
        return byId.get(id);
    }

    /** By rank, highest first; min/max (null for none) are exclusive bounds on the rank. */
    List<GalleryPicture> rank(boolean noGif, Long min, Long max) {
        return select(p -> !(noGif && p.gif) && within(p.rank, min, max),
                Comparator.comparingLong((GalleryPicture p) -> p.rank).reversed());
    }

    /** Pictures of the tag, newest first; min/max (null for none) are exclusive bounds on the timestamp. */
    List<GalleryPicture> recent(String tag, Long min, Long max) {
        return select(p -> p.tag.equals(tag) && within(p.timestamp, min, max),
                Comparator.comparingLong((GalleryPicture p) -> p.timestamp).thenComparingLong(p -> p.id).reversed());
    }

    /** Pictures of the tag by digg count, highest first, ties by id; days (null for none) limits the age. */
    List<GalleryPicture> top(String tag, Long days) {
        long since = days == null ? Long.MIN_VALUE : System.currentTimeMillis() / 1000 - days * 86400;
        return select(p -> p.tag.equals(tag) && p.timestamp >= since,
                Comparator.comparingInt((GalleryPicture p) -> -p.digg).thenComparingLong(p -> p.id));
    }

    private static boolean within(long v, Long min, Long max) {
        return (min == null || v > min) && (max == null || v < max);
    }

    private List<GalleryPicture> select(Predicate<GalleryPicture> filter, Comparator<GalleryPicture> order) {
        return byId.values().stream().filter(filter).sorted(order).collect(Collectors.toList());
    }
}
