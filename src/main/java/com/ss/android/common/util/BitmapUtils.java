/*
 * Decodes image files and byte arrays into bitmaps bounded by a requested width and height, and
 * saves raw image bytes to disk. Both decoders use the same two passes. A bounds-only decode reads
 * the image size, sampleSize picks a power-of-two subsample that stays at or above the bounds, and
 * fitInto scales the result down to fit exactly. Running out of memory while decoding is logged
 * and returned as null rather than thrown.
 */
package com.ss.android.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    private BitmapUtils() {
    }

    /**
     * Decodes the file, halving the size as long as the width stays at least {@code width}
     * (no sampling when width is 0 or less). Null when the file is missing or not an image.
     */
    public static Bitmap getBitmapFromSD(String path, int width) {
        // Height 0 turns off both the height bound in sampleSize and the exact fit in fitInto, so
        // the result is subsampled by width only.
        return getBitmapFromSD(path, width, 0, 0);
    }

    /**
     * Decodes the file into a bitmap that fits in width x height (aspect kept, only scaled down).
     * Null when the file is missing, larger than maxFileSize bytes (if positive) or not an image.
     */
    public static Bitmap getBitmapFromSD(String path, int width, int height, int maxFileSize) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile() || (maxFileSize > 0 && file.length() > maxFileSize)) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no pixels are allocated and only outWidth and outHeight are
        // filled. They stay non-positive when the data does not decode.
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, width, height);
        // Must be cleared before the second decode, or that decode would again return no bitmap.
        opts.inJustDecodeBounds = false;
        try {
            return fitInto(BitmapFactory.decodeFile(path, opts), width, height);
        } catch (OutOfMemoryError e) {
            Logger.w(TAG, "out of memory decoding " + path);
            return null;
        }
    }

    /** Like {@link #getBitmapFromSD(String, int, int, int)} for image bytes in memory. */
    public static Bitmap decodeBitmap(byte[] data, int width, int height) {
        if (data == null || data.length == 0) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // Same bounds-only pass as for files, reading the size without allocating pixels.
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, width, height);
        opts.inJustDecodeBounds = false;
        try {
            return fitInto(BitmapFactory.decodeByteArray(data, 0, data.length, opts), width, height);
        } catch (OutOfMemoryError e) {
            Logger.w(TAG, "out of memory decoding " + data.length + " bytes");
            return null;
        }
    }

    /** Writes the bytes to dir/name, creating dir when needed. */
    public static boolean saveImageData(byte[] data, String dir, String name) {
        if (data == null || dir == null || name == null) {
            return false;
        }
        File dirFile = new File(dir);
        // mkdirs runs only when dir is not already a directory, and a failure to create it ends
        // the save with false.
        if (!dirFile.isDirectory() && !dirFile.mkdirs()) {
            return false;
        }
        File target = new File(dirFile, name);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(target);
            out.write(data);
            // Closed inside the try so that a failing close is also caught and reported. Nulling
            // out keeps the finally block from closing it a second time.
            out.close();
            out = null;
            return true;
        } catch (IOException e) {
            Logger.w(TAG, "can not save " + target + ": " + e);
            // Removes the partial file so a failed save leaves nothing at dir/name.
            target.delete();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Largest power of two that keeps the size at least width x height (a bound of 0 or less is ignored). */
    private static int sampleSize(int w, int h, int width, int height) {
        int sample = 1;
        if (width <= 0 && height <= 0) {
            return sample;
        }
        // Doubles while halving once more still meets every positive bound. For example, 4000x3000
        // with bounds 1000x1000 moves from 1 to 2 (2000x1500 still fits), then stops because
        // 1000x750 falls below the height, giving 2.
        while ((width <= 0 || w / (sample * 2) >= width) && (height <= 0 || h / (sample * 2) >= height)) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * Scales the decoded bitmap down to fit in width x height with its aspect kept. It is returned
     * unchanged when either bound is 0 or less or when it already fits.
     */
    private static Bitmap fitInto(Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w <= width && h <= height) {
            return bitmap;
        }
        // The smaller ratio is taken so both sides fit. For example, 2000x1500 into 1000x1000
        // gives min(0.5, 0.667) = 0.5, so 1000x750. The max with 1 keeps a very thin image from
        // rounding to zero.
        float scale = Math.min(width * 1.0f / w, height * 1.0f / h);
        int nw = Math.max(1, Math.round(w * scale));
        int nh = Math.max(1, Math.round(h * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, nw, nh, true);
        if (scaled != bitmap) {
            // The source is recycled only when a new bitmap was made, since createScaledBitmap may
            // hand back the same object.
            bitmap.recycle();
        }
        return scaled;
    }
}
