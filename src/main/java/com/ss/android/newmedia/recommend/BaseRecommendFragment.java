/*
 * fetchApps runs one GET on a new thread and posts the parsed JSON, or null, back through a
 * Handler made on the calling thread, which therefore needs a looper. The fragment uses it to fill
 * its list: onAppsLoaded builds rows from the data array, adds the banner header, installs an
 * icon-loading adapter, then records the package list as seen. checkNewRecommend runs the same
 * fetch without a view and compares packagesOf with the stored string to decide whether to raise
 * the new mark.
 */
package com.ss.android.newmedia.recommend;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.common.load.MultiIconAdapter;
import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The recommended apps from the server, each with its name, description and icon, under a banner
 * (the server's, else the default one from the arguments); a tap opens the app's download URL.
 * A list that differs from the last one seen sets the "new" mark (checkNewRecommend); seeing the
 * list clears it.
 */
public class BaseRecommendFragment extends Fragment {
    static final String RECOMMEND_URL = "https://api.example/recommend/1/apps/";
    /**
     * Icons are decoded to fit a 96 px square.
     */
    static final int ICON_SIZE = 96;
    /**
     * Size limit, 256 KiB, passed with each icon download.
     */
    static final int ICON_MAX_SIZE = 256 * 1024;

    private ListView mListView;
    private View mEmptyView;
    private View mProgressBar;
    /**
     * Created only after the list has loaded, so onDestroy checks it for null.
     */
    private MultiIconAdapter<String, Void> mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recommend_fragment, container, false);
        mListView = (ListView) view.findViewById(R.id.normal_item_list);
        mEmptyView = view.findViewById(R.id.normal_item_list_empty);
        mProgressBar = view.findViewById(R.id.progress_bar);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // Stays visible until onAppsLoaded hides it, whether the load succeeds or fails.
        mProgressBar.setVisibility(View.VISIBLE);
        fetchApps(args.getString(BaseRecommendActivity.BUNDLE_APP_NAME),
                args.getString(BaseRecommendActivity.BUNDLE_SCREEN_TYPE), new AppsListener() {
                    @Override
                    public void onAppsLoaded(JSONObject json) {
                        BaseRecommendFragment.this.onAppsLoaded(json);
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            mAdapter.onDestroy();
        }
    }

    interface AppsListener {
        void onAppsLoaded(JSONObject json);
    }

    /** Gets the list in the background and hands it (null on failure) to the listener on this thread. */
    static void fetchApps(String appName, String screenType, final AppsListener listener) {
        // Uri.encode escapes both parameters; a space becomes %20.
        final String url = RECOMMEND_URL + "?app_name=" + Uri.encode(appName) + "&screen_type=" + Uri.encode(screenType);
        // Bound to the calling thread's looper, so the listener runs on that thread and not on the
        // fetch thread.
        final Handler handler = new Handler();
        new Thread() {
            @Override
            public void run() {
                JSONObject json = null;
                try {
                    // A failed request or non-JSON answer leaves json null, and the listener gets
                    // that null.
                    json = new JSONObject(NetworkUtils.executeGet(-1, url));
                } catch (Exception e) {
                    Logger.d("Recommend", "get apps exception: " + e);
                }
                final JSONObject result = json;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAppsLoaded(result);
                    }
                });
            }
        }.start();
    }

    /** The packages of the listed apps, as kept for the last list seen; null for a failed answer. */
    static String packagesOf(JSONObject json) {
        // Gives null for a null answer, an answer without a data array, or a message other than
        // "success".
        JSONArray apps = json == null ? null : json.optJSONArray("data");
        if (apps == null || !"success".equals(json.optString("message"))) {
            return null;
        }
        // Each package is followed by a comma, so packages a and b give "a,b,"; order counts, so a
        // reordered list is seen as changed.
        StringBuilder packages = new StringBuilder();
        for (int i = 0; i < apps.length(); i++) {
            packages.append(apps.optJSONObject(i).optString("package")).append(',');
        }
        return packages.toString();
    }

    /** Marks the recommend entry new, and tells the listeners, when the server's list differs from the last one seen. */
    public static void checkNewRecommend(String appName, String screenType) {
        fetchApps(appName, screenType, new AppsListener() {
            @Override
            public void onAppsLoaded(JSONObject json) {
                String packages = packagesOf(json);
                BaseAppData appData = BaseAppData.inst();
                // A failed fetch never raises the mark, and an unchanged list leaves it as it was,
                // including a mark raised earlier and not yet cleared.
                if (packages != null && !packages.equals(appData.getLastRecommendStr())) {
                    appData.setHasNewRecommend(true);
                    appData.notifyRecommendChangeListeners();
                }
            }
        });
    }

    void onAppsLoaded(JSONObject json) {
        // The fetch can finish after the view is destroyed; the result is then dropped and the
        // list is not marked as seen.
        if (getView() == null) {
            return;
        }
        mProgressBar.setVisibility(View.GONE);
        String packages = packagesOf(json);
        // A failed answer shows the empty view and leaves the seen list and the new mark
        // unchanged.
        if (packages == null) {
            mEmptyView.setVisibility(View.VISIBLE);
            return;
        }
        // packagesOf succeeded, so json and its data array are both present.
        JSONArray apps = json.optJSONArray("data");
        final List<String[]> items = new ArrayList<String[]>();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.optJSONObject(i);
            // Row fields by index: 0 name, 1 description, 2 download URL, 3 icon URL.
            items.add(new String[] { app.optString("name"), app.optString("desc"), app.optString("download_url"),
                    app.optString("icon_url") });
        }

        Bundle args = getArguments();
        JSONObject banner = json.optJSONObject("banner");
        // With no banner object in the answer, both the banner's URL and its name come from the
        // fragment's arguments.
        final String bannerUrl = banner != null ? banner.optString("download_url")
                : args.getString(BaseRecommendActivity.BUNDLE_BANNER_DEFAULT_URL);
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.item_as_banner, mListView, false);
        ((TextView) header.findViewById(R.id.name)).setText(banner != null ? banner.optString("name")
                : args.getString(BaseRecommendActivity.BUNDLE_BANNER_DEFAULT_NAME));
        // The header takes list position 0, which the click handler allows for.
        mListView.addHeaderView(header);

        mAdapter = new MultiIconAdapter<String, Void>(true, R.drawable.icon, 0) {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getActivity()).inflate(R.layout.item_for_recommend_list, parent, false);
                String[] item = items.get(position);
                ((TextView) row.findViewById(R.id.name)).setText(item[0]);
                ((TextView) row.findViewById(R.id.desc)).setText(item[1]);
                // An empty icon URL is passed as a null key.
                bindImage(StringUtils.isEmpty(item[3]) ? null : item[3], item[3], null, (ImageView) row.findViewById(R.id.icon));
                return row;
            }

            @Override
            protected Bitmap loadImageLocal(String key, String url, Void extra) {
                return null;
            }

            @Override
            protected Bitmap loadImageRemote(String key, String url, Void extra) {
                try {
                    byte[] data = NetworkUtils.downloadFile(ICON_MAX_SIZE, url);
                    // Any download or decode failure gives null instead of throwing into the
                    // adapter.
                    return data == null ? null : BitmapUtils.decodeBitmap(data, ICON_SIZE, ICON_SIZE);
                } catch (Exception e) {
                    Logger.d("Recommend", "get icon exception: " + e);
                    return null;
                }
            }
        };
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions include the header, so with one header, position 0 is the banner and
                // position 1 is items[0].
                int index = position - mListView.getHeaderViewsCount();
                String url = index < 0 ? bannerUrl : items.get(index)[2];
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });

        BaseAppData appData = BaseAppData.inst();
        // Stores the same string that packagesOf builds, the format checkNewRecommend compares
        // against.
        appData.setLastRecommendStr(packages);
        // Seeing the list clears the mark, saves it and tells the recommend listeners.
        appData.setHasNewRecommend(false);
        appData.saveData(getActivity());
        appData.notifyRecommendChangeListeners();
    }
}
