/*
 * Builds cache paths from a key: the key's first two characters name a subfolder of the app's
 * cache folder on external storage, and the file name is the key plus .dat. isImageDownloaded only
 * checks that this file exists. saveToDownloadDir streams that file into the shared folder named
 * by downloadDirName.
 */
package com.ss.android.newmedia;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The picture cache on external storage, one file per key (the md5 of the picture's URL), spread
 * over subfolders by the key's first two characters; and the app's download folder, where a
 * cached picture is saved for the user.
 */
public class BaseImageManager {
    /** Set at start from the app's DOWNLOAD_DIR, e.g. "/car_gallery". */
    public static String downloadDirName;

    /**
     * Ends with a slash, so getImageDir appends the subfolder name directly.
     */
    private final String mCacheDir;

    public BaseImageManager(Context context) {
        mCacheDir = Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
                + context.getPackageName() + "/cache/images/";
    }

    public String getImageDir(String key) {
        // A key shorter than two characters throws StringIndexOutOfBoundsException.
        return mCacheDir + key.substring(0, 2);
    }

    public String getImageName(String key) {
        return key + ".dat";
    }

    public String getImagePath(String key) {
        return getImageDir(key) + "/" + getImageName(key);
    }

    public boolean isImageDownloaded(String key) {
        return new File(getImagePath(key)).isFile();
    }

    public static File getDownloadDir() {
        // downloadDirName must be set before this is called.
        return new File(Environment.getExternalStorageDirectory(), downloadDirName);
    }

    /**
     * Copies the cached picture into the download folder as name and returns the new file, or
     * null when it is not cached or cannot be written.
     */
    public File saveToDownloadDir(String key, String name) {
        File dir = getDownloadDir();
        File target = new File(dir, name);
        // A missing cache file fails before any folder is made, and an absent folder is made
        // together with its parents.
        if (!isImageDownloaded(key) || (!dir.isDirectory() && !dir.mkdirs())) {
            return null;
        }
        try (InputStream in = new FileInputStream(getImagePath(key));
                OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return target;
        } catch (Exception e) {
            // A partly written copy is deleted so that no broken file is left in the download
            // folder; an existing file with the same name has already been overwritten by then.
            target.delete();
            return null;
        }
    }
}
