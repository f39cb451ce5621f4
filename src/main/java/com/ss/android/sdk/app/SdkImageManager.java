/*
 * Stores avatar images as files under CACHE_DIR/avatar/ on external storage, named
 * avatar_<key>.dat, and reads them back scaled through BitmapUtils. It also draws rounded-corner
 * copies of bitmaps. It prunes old files: tryClearCache starts at most one background pruning
 * thread per process and none within a day of the last recorded clear. The pruning thread removes
 * files older than EXPIRE_DAYS, but only from a directory holding 100 or more entries.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;

import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.Logger;

import java.io.File;

public class SdkImageManager {

    /**
     * Relative to the external storage root.
     */
    public static final String CACHE_DIR = "/Android/data/com.ss.spipe/cache";
    
    public static final String AVATAR_PREFIX = "avatar_";
    
    /**
     * 40 KB limit, used both as the download cap and as the read limit for cached files.
     */
    public static final int MAX_AVATAR_SIZE = 40 * 1024;
    
    public static final int EXPIRE_DAYS = 3;
    
    private String mCacheDir;
    private String mAvatarDir;
    
    /**
     * Set once a pruning thread is started and never reset, so a process starts at most one
     * pruning thread.
     */
    private static volatile boolean mStarted = false;
    
    public SdkImageManager() {
        // Paths are fixed when the object is built.
        String sdcard = Environment.getExternalStorageDirectory().getPath();
        mCacheDir = sdcard + CACHE_DIR;
        mAvatarDir = mCacheDir + "/avatar/";
    }
    
    /**
     * True for read-only mounts too; isSdcardWritable accepts only a read-write mount.
     */
    public static boolean isSdcardAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state)
            || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
    
    public static boolean isSdcardWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    
    public boolean saveAvatarImage(byte[] data, String key) {
        String fname = AVATAR_PREFIX + key + ".dat";
        return BitmapUtils.saveImageData(data, mAvatarDir, fname);
    }
    
    /**
     * Returns the same shared avatar directory for any key.
     */
    public String getAvatarDir(String key) {
        return mAvatarDir;
    }
    
    public String getAvatarName(String key) {
        return AVATAR_PREFIX + key + ".dat";
    }
    
    public Bitmap getAvatarImage(String key, int width, int height) {
        StringBuilder sb = new StringBuilder(mAvatarDir);
        sb.append(AVATAR_PREFIX).append(key).append(".dat");
        String path = sb.toString();
        return BitmapUtils.getBitmapFromSD(path, width, height, MAX_AVATAR_SIZE);
    }
    
    public Bitmap makeRoundedBitmap(Bitmap bitmap) {
        Bitmap output;
        // Null input gives null output.
        if (bitmap == null) {
            output = null;
        } else {
            // Paints an opaque rounded rectangle with a 6 px radius, then draws the source with
            // SRC_IN so pixels survive only inside it. The corners come out transparent in a new
            // bitmap of the same size.
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);
            final float roundPx = 6;

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            // keep only the parts of the bitmap inside the rounded rect
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
        }
        
        return output;
    }
    
    public void clearCache(int days) {
        // Pruning is skipped when storage is not mounted read-write.
        if (isSdcardWritable()) {
            File avatar_dir = new File(mAvatarDir);
            checkDir(days, avatar_dir);
        }
    }
    
    private void checkDir(int days, File dir) {
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }
        
        // listFiles returns null on an I/O error; both null and empty stop here.
        File[] list = dir.listFiles();
        if (list == null || list.length == 0) {
            return;
        }
        
        // only prune once the directory holds at least 100 entries
        if (list.length < 100) {
            return;
        }
        
        long current = System.currentTimeMillis();
        // For 3 days: 1000 × 24 × 3600 × 3 = 259,200,000 ms. The 1000L keeps the arithmetic in
        // long.
        long expire = 1000L * 24 * 3600 * days;
        
        for (File file : list) {
            // Only plain files older than the limit are deleted; subdirectories are not entered,
            // and failed deletes are ignored.
            if (file.isFile()) {
                try {
                    long ts = file.lastModified();
                    if ((current - ts) > expire) {
                        file.delete();
                    }
                } catch (Exception e) {
                }
            }
        }
    }
    
    public static void tryClearCache(Context context) {
        // Skips if a pruning thread was already started in this process.
        if (!mStarted) {
            SpipeData spipe = SpipeData.instance();
            
            long last = spipe.getLastClearTime();
            long current = System.currentTimeMillis();
            // Requires at least 86,400,000 ms (24 h) since the last recorded clear.
            if ((current - last) >= 86400 * 1000) {
                // The time is saved before the storage check, so unwritable storage still defers
                // the next attempt by a day.
                spipe.saveLastClearTime(context, current);

                if (SdkImageManager.isSdcardWritable()) {
                    mStarted = true;
                    
                    Logger.d("snssdk", "start clear cache");
                    
                    Thread thread = new Thread("ClearCache") {
                        @Override
                        public void run() {
                            // Background priority keeps the file scan from competing with the UI
                            // thread.
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                            long start = System.currentTimeMillis();
                            
                            try {
                                // A fresh instance resolves the storage paths again on this
                                // thread.
                                SdkImageManager man = new SdkImageManager();
                                man.clearCache(EXPIRE_DAYS);
                            } catch (Exception e) {
                            }
                            
                            long end = System.currentTimeMillis();
                            Logger.d("snssdk", "clear cache finished, time: " + (end - start) + " ms");
                        }
                    };
                    
                    thread.start();
                }
            }
        }
    }
    
}
