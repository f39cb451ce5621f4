/*
 * Keeps one SQLite database per process through a lazily built singleton. It has a "list" table of
 * stored list pages and a "favorite" table of ids and favor times. Every public method is
 * synchronized on the singleton, so calls from different threads take turns. Each picture is
 * written whole as JSON by toJson and rebuilt by fromJson. Id, tag, rank and the list keys are
 * also kept as columns, so rows can be selected and ordered without parsing.
 */
package com.ss.android.gallery.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ss.android.common.util.Logger;
import com.ss.android.gallery.base.data.Picture;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Stores the pages of each list (so a list shows at once on the next start) and the favorites.
 * A picture row is keyed by id, list type and hot type; its fields are kept as JSON.
 */
public class PictureDBManager {
    private static final String TAG = "PictureDBManager";
    private static final String DB_NAME = "gallery.db";
    private static final int DB_VERSION = 1;

    private static PictureDBManager mInstance;
    private final SQLiteDatabase mDb;

    /**
     * The application context is kept so the singleton holds no activity; synchronized so two
     * threads cannot build two instances.
     */
    public static synchronized PictureDBManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PictureDBManager(context.getApplicationContext());
        }
        return mInstance;
    }

    private PictureDBManager(Context context) {
        // getWritableDatabase opens or creates the file during construction; onCreate below runs
        // only when the file is new.
        mDb = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The key (id, list_type, hot_type) lets one picture be stored in several lists,
                // but only once per list type and hot type; the tag is not part of the key.
                db.execSQL("CREATE TABLE list (id INTEGER, tag TEXT, list_type INTEGER, hot_type INTEGER, "
                        + "rank INTEGER, data TEXT, PRIMARY KEY (id, list_type, hot_type))");
                db.execSQL("CREATE TABLE favorite (id INTEGER PRIMARY KEY, time INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    /**
     * The whole page is written in one transaction, so either every row lands or, after an
     * exception, none do.
     */
    public synchronized void insertList(List<Picture> data, int listType, int hotType) {
        mDb.beginTransaction();
        try {
            for (Picture p : data) {
                ContentValues values = new ContentValues();
                values.put("id", p.mId);
                values.put("tag", p.mTag);
                values.put("list_type", listType);
                values.put("hot_type", hotType);
                values.put("rank", p.mRank);
                values.put("data", toJson(p));
                // On a key clash SQLite deletes the old row and inserts a new one with a new
                // rowid, which moves a re-stored hot picture to the end of its list's order.
                mDb.insertWithOnConflict("list", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            // The transaction was never marked successful, so endTransaction rolls the page back.
            Logger.w(TAG, "insert list exception: " + e);
        } finally {
            mDb.endTransaction();
        }
    }

    public synchronized void deleteHot(String tag, int hotType) {
        // Removes only one tag's hot list (list type 2) of one hot type; other lists and favorites
        // stay.
        mDb.delete("list", "list_type = 2 AND tag = ? AND hot_type = ?",
                new String[] { tag, String.valueOf(hotType) });
    }

    /**
     * The stored list in the order the server gave it: hot lists by insertion, the others by rank,
     * newest first. The feed (list type 4) spans every tag; the other lists are one tag's.
     */
    public synchronized List<Picture> getList(String tag, int listType, int hotType, int count) {
        List<Picture> list = new ArrayList<Picture>();
        String selection = "list_type = ? AND hot_type = ?";
        String[] args = { String.valueOf(listType), String.valueOf(hotType) };
        // The feed spans every tag; other lists add a tag filter, e.g. list type 1 with tag "cat"
        // selects list_type 1, hot_type 0, tag "cat".
        if (listType != 4) {
            selection += " AND tag = ?";
            args = new String[] { args[0], args[1], tag };
        }
        // rowid ascending is insertion order for hot lists; the others are sorted by rank, highest
        // first.
        String order = listType == 2 ? "rowid ASC" : "rank DESC";
        Cursor c = mDb.query("list", new String[] { "data" }, selection, args, null, null, order,
                String.valueOf(count));
        try {
            while (c.moveToNext()) {
                Picture p = fromJson(c.getString(0));
                // Rows that fail to parse are skipped, so fewer than count may come back.
                if (p != null) {
                    list.add(p);
                }
            }
        } finally {
            c.close();
        }
        return list;
    }

    public synchronized boolean isFavorite(long id) {
        Cursor c = mDb.query("favorite", new String[] { "id" }, "id = ?",
                new String[] { String.valueOf(id) }, null, null, null);
        try {
            // True when at least one row matches the id.
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public synchronized void setFavorite(Picture p, boolean favored) {
        // Favoring writes or replaces the row with the favor time; unfavoring deletes it, and does
        // nothing when no row exists.
        if (favored) {
            ContentValues values = new ContentValues();
            values.put("id", p.mId);
            values.put("time", p.mFavorTimeStamp);
            mDb.insertWithOnConflict("favorite", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            mDb.delete("favorite", "id = ?", new String[] { String.valueOf(p.mId) });
        }
    }

    /**
     * Throws on JSON errors, which insertList's catch handles; org.json drops a key whose value is
     * null, and fromJson then reads it back as null.
     */
    static String toJson(Picture p) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", p.mId).put("tag", p.mTag).put("width", p.mWidth).put("height", p.mHeight);
        o.put("image_width", p.mImageWidth).put("image_height", p.mImageHeight);
        o.put("timestamp", p.mTimeStamp).put("rank", p.mRank);
        o.put("large_url", p.mUrl).put("middle_url", p.mMiddle).put("thumbnail_url", p.mThumbnail);
        o.put("share_url", p.mShareUrl).put("desc", p.mDesc).put("gif_mark", p.mGifMark);
        o.put("digg_count", p.mDiggCount).put("bury_count", p.mBuryCount);
        o.put("favorite_count", p.mFavoriteCount).put("comment_count", p.mCommentCount);
        return o.toString();
    }

    static Picture fromJson(String s) {
        try {
            JSONObject o = new JSONObject(s);
            Picture p = new Picture();
            // Only the id is required, and getLong throws when it is missing, so the picture
            // becomes null; the other fields fall back to 0, false or null.
            p.mId = o.getLong("id");
            p.mTag = o.optString("tag", null);
            p.mWidth = o.optInt("width");
            p.mHeight = o.optInt("height");
            p.mImageWidth = o.optInt("image_width");
            p.mImageHeight = o.optInt("image_height");
            p.mTimeStamp = o.optLong("timestamp");
            p.mRank = o.optLong("rank");
            p.mUrl = o.optString("large_url", null);
            p.mMiddle = o.optString("middle_url", null);
            p.mThumbnail = o.optString("thumbnail_url", null);
            p.mShareUrl = o.optString("share_url", null);
            p.mDesc = o.optString("desc", null);
            p.mGifMark = o.optBoolean("gif_mark");
            p.mDiggCount = o.optInt("digg_count");
            p.mBuryCount = o.optInt("bury_count");
            p.mFavoriteCount = o.optInt("favorite_count");
            p.mCommentCount = o.optInt("comment_count");
            return p;
        } catch (Exception e) {
            Logger.w(TAG, "bad stored picture: " + e);
            return null;
        }
    }
}
