/*
 * Holds process-wide app settings and drives in-app alerts and scheduled notices. One instance is
 * registered with setInstance and read through inst(). tryInit then loads settings from the
 * "app_setting" SharedPreferences and runs doInit once. As an activity lifecycle hook, it tracks
 * the resumed activity and adds up active time in seconds. A resume starts an AlertThread at most
 * every 15 minutes, onAppAlertReceived queues valid alerts sorted by latency, and a Handler task
 * shows the head alert once active time reaches that latency. It also sets alarms for app notices
 * and keeps weak references to recommend listeners.
 */
package com.ss.android.newmedia;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.mobclick.android.MobclickAgent;
import com.ss.android.common.AppContext;
import com.ss.android.common.app.AbsFragmentActivity;
import com.ss.android.common.app.AppHooks;
import com.ss.android.common.lib.MobClickCombiner;
import com.ss.android.common.util.Logger;
import com.ss.android.newmedia.data.Alert;
import com.ss.android.newmedia.data.AppNotice;
import com.ss.android.newmedia.recommend.OnRecommendChangeListener;
import com.ss.android.newmedia.thread.AlertHandler;
import com.ss.android.newmedia.thread.AlertThread;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BaseAppData implements AppHooks.ActivityLifeCycleHook {
	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes.
	 */
	public static final int MAX_IMAGE_SIZE = 10 * 1024 * 1024;
	public static final String BUNDLE_DATA = "data";
	static final String BUNDLE_ACTION_URL = "action_url";
	static final String BUNDLE_RULE_ID = "rule_id";
	static final String BUNDLE_PACKAGE = "package";
    public static final String SP_APP_SETTING = "app_setting";

    private static final String TAG = "BaseAppData";
    
    protected static final String KEY_CLEAR_CACHE_TIME = "clear_cache_time";
    protected static final String KEY_SLIDE_HINT_SHOWED = "slide_hint_showed";
    private static final String KEY_RECOMMEND = "recommend";
    protected static final String KEY_NOTIFY_ENABLED = "notify_enabled";
    protected static final String KEY_NOTIFY_TIME =  "server_notify_time";

	/**
	 * Assigned only through setInstance, which rejects a second assignment, so it is set at most
	 * once.
	 */
	protected static BaseAppData mInstance;
    protected final AppContext mAppContext;
    protected final Context mContext;
    protected final String mDownloadDir;
    protected long mClearCacheTime = 0;
    protected boolean mNotifyEnabled = false;
    protected int mNotifyTime = 0;
    protected long mStartingTime = 0;
    protected String mLastRecommendStr = "";
    /**
     * Kept only in memory; unlike mLastRecommendStr, saveData never writes it.
     */
    protected boolean mHasNewRecommend = false;
    /**
     * Set only after loadData and doInit both return, so if either throws, the next tryInit runs
     * both again.
     */
    private boolean mInited = false;
    protected boolean mSlideHintShowed = false;
    
    /**
     * Time of the last AlertThread start, in ms. Because it starts at 0, the first resume always
     * fetches.
     */
    private long mFetchAlertTime = 0;
    
    /**
     * Binds to the Looper of the thread that builds this object, and mAlertTask runs on that
     * thread, so that thread must have a Looper.
     */
    private final Handler mHandler = new Handler();
    /**
     * Kept in ascending latency order by onAppAlertReceived; index 0 is always the next alert to
     * check.
     */
    private final List<Alert> mPendingAlerts = new ArrayList<Alert>(8);
    /**
     * Active time in whole seconds, grown only in onActivityPaused and compared against alert
     * latencies.
     */
    private long mAppActiveTime = 0;
    private long mActivityResumeTime = 0;
    private WeakReference<Activity> mActivityRef;
    private final Runnable mAlertTask = new Runnable() {
        @Override
        public void run() {
            checkAlert();
        }
    };
    
    /**
     * Orders alerts by ascending latency using comparisons rather than subtraction, so extreme
     * values cannot overflow. For example, latencies 30, 5, 60 sort to 5, 30, 60.
     */
    private final Comparator<Alert> mAlertCmp = new Comparator<Alert>() {
        @Override
        public int compare(Alert lhs, Alert rhs) {
            int lval = lhs.getLatency();
            int rval = rhs.getLatency();
            if (lval == rval) {
                return 0;
            } else if (lval < rval) {
                return -1;
            } else {
                return 1;
            }
        }
    };

    protected List<WeakReference<OnRecommendChangeListener>> mRecommendListeners = new LinkedList<WeakReference<OnRecommendChangeListener>>();


    /**
     * Stays null if the constructor's SimpleDateFormat creation throws, and is then passed to
     * AppNotice.setAlarm as null.
     */
    private SimpleDateFormat mFmt;

    protected BaseAppData(AppContext ctx, String downloadDir)
    {
        mAppContext = ctx;
        mContext = ctx.getContext();
        mDownloadDir = downloadDir;
        try {
            mFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        } catch (Exception ex) {

        }
    }

	/**
	 * Rejects null, and throws IllegalStateException if an instance is already registered.
	 */
	protected static void setInstance(BaseAppData data) {
		if (data == null) {
			throw new IllegalArgumentException("BaseAppData can not be null");
		}
		
		if (mInstance != null) {
			throw new IllegalStateException("BaseAppData already inited");
		}
		
		mInstance = data;
	}
	
	
	
	/**
	 * must be called after {@link #setInstance(BaseAppData)}
	 */
	public static BaseAppData inst() {
		if (mInstance == null) {
			throw new IllegalStateException("BaseAppData not init");
		}
		return mInstance;
	}
	
	
	
	/**
	 * Loads settings before doInit, because doInit reads mNotifyEnabled and mNotifyTime.
	 */
	public void tryInit(Context context) {
		if (!mInited) {
			loadData(context);
			doInit(context);
			mInited = true;
		}
	}
	
	/**
	 * this method will be called once only
	 */
	protected void doInit(Context context) {
		BaseImageManager.downloadDirName = mDownloadDir;
		mStartingTime = System.currentTimeMillis();
		final String app = getAppContext().getAppName();
		final String ver = getAppContext().getVersion();
        final String channel = getAppContext().getChannel();

        MobClickCombiner.setAppName(app, ver, context);
        MobclickAgent.mUseLocationService = false;
        MobclickAgent.updateOnlineConfig(context);
        
        // Schedules only when notifications are enabled, passing the single configured slot as a
        // one-element array.
        if (mNotifyEnabled) {
            NotifyService.init(context, app, channel, new int[] { mNotifyTime });
            NotifyService.scheduleAlarm(context);
        }
	}
	

	protected void loadData(Context context)
	{
        SharedPreferences sp = context.getSharedPreferences(SP_APP_SETTING, Context.MODE_PRIVATE);
        loadData(sp);
	}

    protected void loadData(SharedPreferences sp)
    {
        // Falls back to the current field value, 0 on a fresh instance.
        mClearCacheTime = sp.getLong(KEY_CLEAR_CACHE_TIME, mClearCacheTime);
        // A missing time key reads as -1, which the range check below replaces.
        mNotifyEnabled = sp.getBoolean(KEY_NOTIFY_ENABLED, true);
        mNotifyTime = sp.getInt(KEY_NOTIFY_TIME, -1);
        mLastRecommendStr = sp.getString(KEY_RECOMMEND, "");
        
        // Valid slots are 0 to 47. For example, a missing key (-1) or a stored 48 both become 40.
        if (mNotifyTime < 0 || mNotifyTime >= 48) {
            mNotifyTime = 40;
        }
        
        // Not written by saveData; only saveSlideShowed persists this flag.
        mSlideHintShowed = sp.getBoolean(KEY_SLIDE_HINT_SHOWED, false);
    }

    protected SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SP_APP_SETTING, Context.MODE_PRIVATE);
    }

    public void saveData(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences(SP_APP_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        saveData(editor);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * Writes four fields; the slide hint and mHasNewRecommend are left out.
     */
    protected void saveData(SharedPreferences.Editor editor)
    {
        editor.putLong(KEY_CLEAR_CACHE_TIME, mClearCacheTime);
        editor.putBoolean(KEY_NOTIFY_ENABLED, mNotifyEnabled);
        editor.putInt(KEY_NOTIFY_TIME, mNotifyTime);
        editor.putString(KEY_RECOMMEND, mLastRecommendStr);
    }
    
	public long getStartingTime() {
		return mStartingTime;
	}
	
	public AppContext getAppContext() {
		if (mAppContext == null) {
			Logger.e("AppData", "appContxt not init");
			throw new IllegalStateException("appContxt not init");
		}
		return mAppContext;
	}

    public String getTimestampOfTags() {
        return "";
    }

    public String getLastRecommendStr() {
        return mLastRecommendStr;
    }
    
    public void setLastRecommendStr(String str) {
        mLastRecommendStr = str;
    }

    public void setHasNewRecommend(boolean hasNewRecommend) {
        mHasNewRecommend = hasNewRecommend;
    }
    public boolean hasNewRecommend() {
        return mHasNewRecommend;
    }

    /**
     * notifyEnabled must not be null, since unboxing null throws NullPointerException. The change
     * lasts only in memory until saveData, and nothing is rescheduled.
     */
    public void setNotifyEnabled(Boolean notifyEnabled) {
        mNotifyEnabled = notifyEnabled;
    }

    public boolean getNotifyEnabled() {
        return mNotifyEnabled;
    }

    /**
     * Memory only; unlike saveNotityTime, this neither persists the slot nor reschedules.
     */
    public void setNotifyTime(int slot) {
        mNotifyTime = slot;
    }

    public int getNotifyTime() {
        return mNotifyTime;
    }

    /**
     * Persists at once and reschedules only when notifications are enabled. The slot is not
     * range-checked; a value outside 0 to 47 is stored and becomes 40 on the next load.
     */
    public void saveNotityTime(Context context, int slot) {
        mNotifyTime = slot;

        SharedPreferences sp = context.getSharedPreferences(SP_APP_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(KEY_NOTIFY_TIME, mNotifyTime);
        editor.commit();

        String appName = getAppContext().getAppName();
        String channel = getAppContext().getChannel();
        if (mNotifyEnabled) {
            NotifyService.init(context, appName, channel, new int[] { mNotifyTime });
            NotifyService.scheduleAlarm(context);
        }
    }

    public long getClearCacheTime(Context context) {
        return mClearCacheTime;
    }

    /**
     * Only updates the field; the value reaches storage through saveData.
     */
    public void saveClearCacheTime(Context context, long clearCacheTime) {
        mClearCacheTime = clearCacheTime;
    }
    
    public boolean getSlideHintShowed() {
        return mSlideHintShowed;
    }
    
    /**
     * Persists the flag at once, apart from saveData.
     */
    public void saveSlideShowed(Context context, boolean slideHintShowed) {
        mSlideHintShowed = slideHintShowed;
        
        SharedPreferences sp = getSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_SLIDE_HINT_SHOWED, mSlideHintShowed);
        editor.commit();
    }
    
    /**
     * Ignores failed, null or empty results. Null and invalid alerts are dropped, and because the
     * counter is checked after each add, up to 21 alerts are kept: the 21st makes n equal 21,
     * which exceeds 20, and the loop breaks after adding it.
     */
    public void onAppAlertReceived(boolean success, List<Alert> data) {
        if (!success || data == null || data.size() <= 0) {
            return;
        }
        
        int n = 0;
        List<Alert> validlist = new ArrayList<Alert>();
        for (Alert a : data) {
            if (a == null || !a.isValid()) {
                continue;
            }
            validlist.add(a);
            if (++n > 20) {
                break;
            }
        }
        Logger.v(TAG, "alert count " + validlist.size());
        if (validlist.size() <= 0) {
            return;
        }
        
        // Replaces the whole queue with the sorted list and cancels any pending check, so a stale
        // delay for the old head cannot fire.
        Collections.sort(validlist, mAlertCmp);
        mPendingAlerts.clear();
        mHandler.removeCallbacks(mAlertTask);
        mPendingAlerts.addAll(validlist);
        
        // Schedules only while a resumed activity is held; otherwise the next onActivityResumed
        // schedules.
        if (mActivityRef != null) {
            Activity activity = mActivityRef.get();
            if (activity != null) {
                scheduleAlert();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        long now = System.currentTimeMillis();
        mActivityRef = new WeakReference<Activity>(activity);
        mActivityResumeTime = now;
        scheduleAlert();
        // 15 * 60 * 1000 = 900,000 ms between alert fetches.
        if (now - mFetchAlertTime > 15 * 60 * 1000) {
            mFetchAlertTime = now;
            AlertThread t = new AlertThread(mContext, new AlertHandler());
            t.start();
        }
    }

    /**
     * Assumes onActivityResumed ran first, because mActivityRef is dereferenced without a null
     * check.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        mHandler.removeCallbacks(mAlertTask);
        
        long now = System.currentTimeMillis();
        Activity old = mActivityRef.get();
        // Credits 5 seconds when the paused activity is not the one tracked. For the tracked one,
        // whole seconds since resume are credited: 7.9 s gives 7, and under 1 s gives 0, which
        // becomes 2.
        long d = 5;
        if (old != null && old == activity) {
            d = (now - mActivityResumeTime) / 1000;
            if (d <= 0) {
                d = 2;
            }
        }
        mAppActiveTime += d;
        mActivityResumeTime = now;
        // Clearing the reference makes checkAlert and onAppAlertReceived skip alerts until the
        // next resume.
        mActivityRef.clear();
    }
    
    /**
     * Delays by the seconds of active time still needed, with a 5 s floor, and treats negative
     * latency as 0. For example, latency 60 and active time 50 give 10,000 ms; active time 58
     * gives 2,000, raised to 5,000; active time at or past 60 gives 5,000.
     */
    private void scheduleAlert() {
        if (mPendingAlerts.size() > 0) {
            Alert alert = mPendingAlerts.get(0);

            long next = alert.getLatency();
            if (next < 0) {
                next = 0;
            }

            long delay = 5 * 1000;
            if (mAppActiveTime < next) {
                delay = (next - mAppActiveTime) * 1000;
                if (delay < 5000) {
                    delay = 5000;
                }
            }
            mHandler.postDelayed(mAlertTask, delay);
            Logger.d(TAG, "schedule alert " + mPendingAlerts.size() + " with delay " + delay);
        }
    }
    
    /**
     * Checks only the head alert and never reposts itself. If the head is not yet due, or after it
     * fires, the rest wait for the next scheduleAlert from a resume or a new alert list.
     */
    private void checkAlert() {
        Logger.v(TAG, "check alert " + mPendingAlerts.size());
        if (mPendingAlerts.size() <= 0 || mActivityRef == null) {
            return;
        }
        
        Activity activity = mActivityRef.get();
        if (activity == null) {
            return;
        }

        if (activity instanceof AbsFragmentActivity) {
            AbsFragmentActivity fragmentActivity = (AbsFragmentActivity) activity;
            // do not show alerts on an inactive activity
            if (!fragmentActivity.isActive()) {
                return;
            }
        }
        
        Alert alert = mPendingAlerts.get(0);
        long latency = alert.getLatency();
        long now = System.currentTimeMillis();
        // Adds the seconds since the current resume, clamped to 1 to 1440. For example, active
        // time 50 and a resume 12.4 s ago give d = 12 and past_time 62, which fires an alert with
        // latency 60.
        long d = (now - mActivityResumeTime) / 1000;
        
        if (d <= 0) {
            d = 1;
        }

        if (d > 1440) {
            d = 1440;
        }
        
        long past_time = mAppActiveTime + d;
        Logger.d(TAG, "app_alert check past time " + mAppActiveTime + " " + d + " " + latency);
        if (past_time >= latency) {
            mPendingAlerts.remove(0);
            Logger.d(TAG, "fire alert " + alert.getRuleId());
            alert.showAlert(activity);
        }
    }
    
    /**
     * Hands each notice the current time and today's local midnight, both in ms, so it can set its
     * own alarm.
     */
    public void onAppNoticeReceived(boolean success, List<AppNotice> data) {
        if (!success || data == null) {
            return;
        }

        Logger.v(TAG, "get app notice " + data.size());
        if (data.size() <= 0) {
            return;
        }

        Context context = mAppContext.getContext();
        if (context == null) {
            return;
        }

        GregorianCalendar now = new GregorianCalendar();
        int y = now.get(Calendar.YEAR);
        int m = now.get(Calendar.MONTH);
        int d = now.get(Calendar.DAY_OF_MONTH);
        // Hour, minute and second default to zero, so this is midnight today in the default time
        // zone.
        GregorianCalendar today = new GregorianCalendar(y, m, d);
        long begin = today.getTimeInMillis();
        long current = System.currentTimeMillis();
        
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (AppNotice notice : data) {
            notice.setAlarm(context, alarmManager, current, begin, mFmt);
        }
    }

    /**
     * Dispatches on the data URI prefix. "alarm" URIs decode with true and post a notification,
     * "notify" URIs decode with false and run the notice action, and any other URI, or a failed
     * decode, is ignored.
     */
    void onAppNoticeIntentReceived(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        
        final String uriStr = intent.getDataString();
        if (uriStr == null) {
            return;
        }

        if (uriStr.startsWith("snssdk://snssdk.com/alarm/")) {
            AppNotice notice = new AppNotice();
            if (notice.decode(intent, true)) {
                NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notice.showNotification(context, mgr);
            }
        } else if (uriStr.startsWith("snssdk://snssdk.com/notify/")) {
            AppNotice notice = new AppNotice();
            if (notice.decode(intent, false)) {
                notice.fireAction(context);
            }
        }
    }

    /**
     * Compares by identity, so the same listener is never added twice. References whose listener
     * was collected are pruned during the same scan.
     */
    protected static <T> void addWeakListener(Collection<WeakReference<T>> c, T listener) {
        if (c == null || listener == null) {
            return;
        }
        
        boolean found = false;
        
        Iterator<WeakReference<T>> it = c.iterator();
        while (it.hasNext()) {
            WeakReference<T> ref = it.next();
            T l = ref.get();
            if (l == null) {
                it.remove();
            } else if (l == listener) {
                found = true;
            }
        }
        
        if (!found) {
            c.add(new WeakReference<T>(listener));
        }
    }

    /**
     * Removes every reference to the listener, and any cleared references found along the way.
     */
    protected static <T> void removeWeakListener(Collection<WeakReference<T>> c, T listener) {
        if (c == null || listener == null) {
            return;
        }
        
        Iterator<WeakReference<T>> it = c.iterator();
        while (it.hasNext()) {
            WeakReference<T> ref = it.next();
            T l = ref.get();
            if (l == null || l == listener) {
                it.remove();
            }
        }
    }

    public void addRecommendListener(OnRecommendChangeListener listener) {
        addWeakListener(mRecommendListeners, listener);
    }

    public void removeRecommendListener(OnRecommendChangeListener listener) {
        removeWeakListener(mRecommendListeners, listener);
    }

    /**
     * Iterates the LinkedList directly, so callbacks must not add or remove recommend listeners;
     * cleared references are skipped but not pruned here.
     */
    public void notifyRecommendChangeListeners() {
        for (WeakReference<OnRecommendChangeListener> wl : mRecommendListeners) {
            OnRecommendChangeListener l = wl.get();
            if (l != null) {
                l.onRecommendStatusChanged(mHasNewRecommend);
            }
        }
    }
}
