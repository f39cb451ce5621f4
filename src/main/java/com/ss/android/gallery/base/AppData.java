/*
 * Holds the gallery app's shared state on top of BaseAppData. This covers picture lists kept per
 * tag, list type and hot type, and helpers that turn fetched pictures into list entries marked
 * with their favorite state and drop ones already listed. It also holds a mobile network counter
 * saved in shared preferences. The single instance is set with register and read back through
 * inst.
 */
package com.ss.android.gallery.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.ss.android.common.AppContext;
import com.ss.android.common.util.StringUtils;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.newmedia.BaseAppData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The gallery's app state: one shared picture list per (tag, list type, hot type), which the list
 * screen fills and the picture pager pages through, and the mobile network counter of the pager.
 */
public abstract class AppData extends BaseAppData {
    protected static final String KEY_COUNTER_UNDER_GPRS = "counter_under_gprs";

    /**
     * Keyed by tag, list type and hot type joined with underscores. Each entry lives as long as
     * the app data.
     */
    private final Map<String, List<PictureRef>> mLists = new HashMap<String, List<PictureRef>>();
    protected int mCounterUnderGPRS = 0;

    protected AppData(AppContext ctx, String downloadDir) {
        super(ctx, downloadDir);
    }

    public static AppData inst() {
        return (AppData) BaseAppData.inst();
    }

    static void register(AppData data) {
        setInstance(data);
    }

    /** The app's category: the tag of its main feed. */
    public abstract String getCategory();

    public List<PictureRef> getListData(String tag, int listType, int hotType) {
        // For example, tag "car", list type 1 and hot type 0 give "car_1_0". A null tag becomes
        // "null" in the key.
        String key = tag + "_" + listType + "_" + hotType;
        List<PictureRef> list = mLists.get(key);
        // Created empty on first request and stored, so later calls and every screen share and
        // change the same list.
        if (list == null) {
            list = new ArrayList<PictureRef>();
            mLists.put(key, list);
        }
        return list;
    }

    /** The pictures as list entries, marked with the favorite state stored for them. */
    public List<PictureRef> getPictureData(List<Picture> data) {
        List<PictureRef> list = new ArrayList<PictureRef>();
        if (data != null) {
            PictureDBManager db = PictureDBManager.getInstance(mContext);
            for (Picture p : data) {
                // Sets the flag on the given Picture itself, from the database, before wrapping
                // it.
                p.mIsFavored = db.isFavorite(p.mId);
                list.add(new PictureRef(p));
            }
        }
        return list;
    }

    /** The incoming pictures that the existing list does not hold yet, by id. */
    public List<PictureRef> getCleanList(List<PictureRef> existing, List<PictureRef> incoming) {
        Set<Long> ids = new HashSet<Long>();
        for (PictureRef r : existing) {
            ids.add(r.mItem.mId);
        }
        List<PictureRef> clean = new ArrayList<PictureRef>();
        for (PictureRef r : incoming) {
            // Set.add returns false for an id already seen. This drops pictures already in the
            // existing list as well as repeats within incoming, and keeps incoming order.
            if (ids.add(r.mItem.mId)) {
                clean.add(r);
            }
        }
        return clean;
    }

    /** A single-category app shows no tag covers, so there is none to pick. */
    public void pickCover(String tag) {
    }

    public String getTagVerbose(Context context, String tag) {
        return StringUtils.isEmpty(tag) ? null : tag;
    }

    public void tweakDetailTitle(TextView title, String tag, int listType) {
        if (title.getText().length() == 0) {
            // For list type 4 the tag is not used. When no tag name is found, the app name is
            // shown.
            String verbose = listType == 4 ? null : getTagVerbose(title.getContext(), tag);
            title.setText(verbose != null ? verbose : title.getContext().getString(R.string.app_name));
        }
    }

    @Override
    protected void loadData(SharedPreferences sp) {
        super.loadData(sp);
        // Defaults to 0 when nothing has been saved.
        mCounterUnderGPRS = sp.getInt(KEY_COUNTER_UNDER_GPRS, 0);
    }

    public int getCounterUnderGPRS() {
        return mCounterUnderGPRS;
    }

    public void setCounterUnderGPRS(int counter) {
        mCounterUnderGPRS = counter;
        // commit writes synchronously, so the counter is stored before this returns and loadData
        // reads it back on the next start.
        getSharedPreferences(mContext).edit().putInt(KEY_COUNTER_UNDER_GPRS, counter).commit();
    }
}
