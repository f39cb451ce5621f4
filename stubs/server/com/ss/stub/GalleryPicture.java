// One picture of the gallery list stand-in (a line of stubs/data/pictures.tsv) and its JSON form, the
// item shape GalleryQueryThread parses.
package com.ss.stub;

import java.io.IOException;
import java.nio.file.Path;

final class GalleryPicture {
    static final String[] SIZES = {"large", "bmiddle", "thumbnail"};

    final long id;
    final String tag;
    final long timestamp;
    final long rank;
    final int digg;
    final int bury;
    final int comments;
    final int favorites;
    final int width;
    final int height;
    final int middleWidth;
    final int middleHeight;
    /** Image file names in the images folder, in the order of SIZES. */
    final String[] files;
    final String desc;
    final boolean gif;
    /** False for a thumbnail column of "-": the item has no thumbnail field, the middle file serves as thumbnail. */
    final boolean hasThumbnail;

    /**
     * Columns: id tag age_hours rank digg bury comment favorite width height large middle thumbnail desc.
     * The timestamp is now minus the age; width/height must be the large file's real size.
     */
    GalleryPicture(String line, Path images, long nowSeconds) throws IOException {
        String[] c = line.split("\t", -1);
        if (c.length != 14) {
            throw new IOException("expected 14 columns: " + line);
        }
        id = Long.parseLong(c[0]);
        tag = c[1];
        timestamp = nowSeconds - Long.parseLong(c[2]) * 3600;
        rank = Long.parseLong(c[3]);
        digg = Integer.parseInt(c[4]);
        bury = Integer.parseInt(c[5]);
        comments = Integer.parseInt(c[6]);
        favorites = Integer.parseInt(c[7]);
        width = Integer.parseInt(c[8]);
        height = Integer.parseInt(c[9]);
        hasThumbnail = !"-".equals(c[12]);
        files = new String[] {c[10], c[11], hasThumbnail ? c[12] : c[11]};
        desc = c[13];
        gif = c[10].endsWith(".gif");
        int[] large = ImageInfo.size(images.resolve(files[0]));
        if (large[0] != width || large[1] != height) {
            throw new IOException("size of " + files[0] + " is " + large[0] + "x" + large[1] + ": " + line);
        }
        int[] middle = ImageInfo.size(images.resolve(files[1]));
        middleWidth = middle[0];
        middleHeight = middle[1];
    }

    /** Path of the image of the given SIZES index, e.g. /image/101/large.jpg. */
    String imagePath(int size) {
        String f = files[size];
        return "/image/" + id + "/" + SIZES[size] + f.substring(f.lastIndexOf('.'));
    }

    String sharePath() {
        return "/share/" + id + "/";
    }

    Json toJson(String base) {
        Json json = new Json()
                .put("id", id)
                .put("verified_tag", tag)
                .put("width", width)
                .put("height", height)
                .put("image_width", middleWidth)
                .put("image_height", middleHeight)
                .put("timestamp", timestamp)
                .put("rank", rank)
                .put("large_url", base + imagePath(0))
                .put("middle_url", base + imagePath(1))
                .put("share_url", base + sharePath())
                .put("desc", desc)
                .put("comments_count", comments)
                .put("digg_count", digg)
                .put("bury_count", bury)
                .put("favorite_count", favorites)
                .put("gif_mark", gif);
        return hasThumbnail ? json.put("thumbnail_url", base + imagePath(2)) : json;
    }
}
