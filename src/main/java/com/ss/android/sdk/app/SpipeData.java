/*
 * Holds the client state of a sharing SDK as one process-wide object: the list of social platforms
 * and which are selected, a cached device identifier, and a session string with its change time.
 * It also offers helpers that build or call the remote API endpoints. The session is stored as one
 * line of text in a file under the folder given to setFilesDir. That file is read and written
 * under an exclusive file lock, and only while external storage reports mounted. Platform
 * selections and the last clear time are kept in a private SharedPreferences file. Network calls
 * run on the caller's thread and turn failures into null or -1 results.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.SpipeCore;
import com.ss.android.sdk.data.CommentItem;
import com.ss.android.sdk.data.ItemSummary;
import com.ss.android.sdk.data.PlatformItem;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SpipeData {
	public static final String TAG = "snssdk";
	public static final String SS_NAME = "snssdk";
	public static final String API_URL = "https://api.sdk-service.example";
	public static final String LOGIN_URL = API_URL + "/auth/login/";
	public static final String LOGOUT_URL = API_URL + "/auth/logout/";
	public static final String STATS_URL = API_URL + "/auth/get_connects/";
	public static final String FAVORITE_URL = API_URL + "/data/get_favorites/";
	public static final String SUMMARY_URL = API_URL + "/data/get_item_summary/";
	public static final String COMMENTS_URL = API_URL + "/data/get_comments/";
	public static final String POST_URL = API_URL + "/data/post_message/";
	public static final String ACTION_URL = API_URL + "/data/item_action/";
	public static final String ACTION_DIGG = "digg";
	public static final String ACTION_BURY = "bury";
	public static final String ACTION_DOWNLOAD = "download";
	public static final String ACTION_FAVORITE = "favorite";
	public static final String ACTION_UNFAVORITE = "unfavorite";
	
	public static final boolean SEND_TAG = true;
	
	public static final String CACHE_DIR = "/Android/data/com.ss.spipe/cache";	
	private static final String SESSION_FILE_NAME = "spipe_session.dat";
	
	/**
	 * Message codes, grouped by operation and all distinct, so one handler can tell every group
	 * apart; the two session-expire codes, 21 and 22, sit outside the ranges of their groups.
	 */
	public static final int MSG_ACTION_OK = 16;
	public static final int MSG_ACTION_ERROR_NO_CONNECTION = 17;
	public static final int MSG_ACTION_ERROR_NETWORK_TIMEOUT = 18;
	public static final int MSG_ACTION_ERROR_NETWORK_ERROR = 19;
	public static final int MSG_ACTION_ERROR_UNKNOWN = 20;
	
	public static final int MSG_STATES_ERROR_SESSION_EXPIRE = 21;
	public static final int MSG_STATES = 1;
	public static final int MSG_STATES_ERROR_NO_CONNECTION = 2;
	public static final int MSG_STATES_ERROR_NETWORK_TIMEOUT = 3;
	public static final int MSG_STATES_ERROR_NETWORK_ERROR = 4;
	public static final int MSG_STATES_ERROR_UNKNOWN = 5;
	
	public static final int MSG_COMMENTS = 6;
	public static final int MSG_COMMENTS_ERROR_NO_CONNECTION = 7;
	public static final int MSG_COMMENTS_ERROR_NETWORK_TIMEOUT = 8;
	public static final int MSG_COMMENTS_ERROR_NETWORK_ERROR = 9;
	public static final int MSG_COMMENTS_ERROR_UNKNOWN = 10;
	
	public static final int MSG_POST_OK = 11;
	public static final int MSG_POST_ERROR_NO_CONNECTION = 12;
	public static final int MSG_POST_ERROR_NETWORK_TIMEOUT = 13;
	public static final int MSG_POST_ERROR_NETWORK_ERROR = 14;
	public static final int MSG_POST_ERROR_UNKNOWN = 15;
	public static final int MSG_POST_ERROR_SESSION_EXPIRE = 22;
	
	public static final int MSG_LOGOUT_OK = 26;
	public static final int MSG_LOGOUT_ERROR_NO_CONNECTION = 27;
	public static final int MSG_LOGOUT_ERROR_NETWORK_TIMEOUT = 28;
	public static final int MSG_LOGOUT_ERROR_NETWORK_ERROR = 29;
	public static final int MSG_LOGOUT_ERROR_UNKNOWN = 30;
	
	/**
	 * Each entry is a position into the three parallel arrays below, so those arrays must keep the
	 * same length and order: the constructor reads a platform's name, icon and label at the same
	 * index.
	 */
	public static final int[] PLATFORM_INDICES = new int[] {
		0, 1, 2, 3
	};
	public static final String[] PLATFORM_NAMES = new String[] {
		"sina_weibo",
		"qq_weibo",
		"renren_sns",
		"kaixin_sns"
	};
	
	public static final int[] PLATFORM_ICONS = new int[] {
		R.drawable.ss_platform_weibo,
		R.drawable.ss_platform_tencent,
		R.drawable.ss_platform_renren,
		R.drawable.ss_platform_kaixin
	};
	
	public static final int[] PLATFORM_VERBOSE = new int[] {
		R.string.ss_pname_weibo,
		R.string.ss_pname_tencent,
		R.string.ss_pname_renren,
		R.string.ss_pname_kaixin
	};
	
	private String mDeviceId;
	private String mSession = null;
	private long mChangedTime = 0L;
	private long mLastClearTime = 0L;
	/**
	 * Created lazily by instance() under mLock and never replaced afterwards.
	 */
	private static SpipeData mInstance;
	private static String mFilesDir;
	private static final Object mLock = new Object();
	/**
	 * Copied from the static mFilesDir when the instance is built, so a later setFilesDir does not
	 * move the session file; if the folder was never set, the path becomes
	 * "null/spipe_session.dat".
	 */
	private final String mSessionDir;
	private final String mSessionFile;
	private ArrayList<PlatformItem> mPlatforms;
	/**
	 * Makes loadSettings read the preferences at most once per instance.
	 */
	private boolean mSelectionLoaded;

	static final String KEY_PLATFORMS = "platforms";
	static final String KEY_LAST_CLEAR_TIME = "last_clear_time";

	static final String PKG_NAME = "com.ss.spipe";
	static final String SETTING_SP = PKG_NAME + "_setting";
	
	private SpipeData() {
		// the session is kept in the app's private files, out of other apps' reach
		this.mSessionDir = mFilesDir;
		this.mSessionFile = this.mSessionDir + "/" + SESSION_FILE_NAME;
		this.mPlatforms = new ArrayList<PlatformItem>();
		this.mSelectionLoaded = false;
		
		// Every platform starts out selected; loadSettings may clear some of them later from the
		// saved list.
		int count = PLATFORM_INDICES.length;
		for (int i = 0; i < count; i++) {
			int index = PLATFORM_INDICES[i];
			PlatformItem item = new PlatformItem(
					PLATFORM_NAMES[index],
					PLATFORM_ICONS[index],
					PLATFORM_VERBOSE[index]);
			this.mPlatforms.add(item);
			item.mSelected = true;
		}
	}
	
	/**
	 * The app's private files folder, where the session file goes; set by the application at
	 * start, before the first instance().
	 */
	public static void setFilesDir(String dir) {
		mFilesDir = dir;
	}
	
	public static SpipeData instance() {
		// Only the null check and the creation need the lock, because mInstance is assigned once
		// and never changes after that.
		synchronized(mLock) {
			if (mInstance == null) {
				mInstance = new SpipeData();
			}
		}
		return mInstance;
	}
	
	public ArrayList<PlatformItem> getPlatforms() {
		return this.mPlatforms;
	}
	
	/**
	 * Caches the first result, including "" when the system returns null or the lookup throws, so
	 * a failed lookup is never retried.
	 */
	public String getDeviceId(Context context) {
		if (this.mDeviceId != null) {
			return this.mDeviceId;
		}
		
		try {
			TelephonyManager manager = (TelephonyManager)
					context.getSystemService(Context.TELEPHONY_SERVICE);
			this.mDeviceId = manager.getDeviceId();
			if (this.mDeviceId == null) {
				this.mDeviceId = "";
			}
		} catch (Exception ex) {
			this.mDeviceId = "";
		}
		return this.mDeviceId;
	}
	
	public String getSession() {
		return this.mSession;
	}
	
	public long getSessionChangeTime() {
		return this.mChangedTime;
	}
	
	public long getLastClearTime() {
		return this.mLastClearTime;
	}
	
	/**
	 * Updates the in-memory value first, then writes it with commit, which stores it before
	 * returning.
	 */
	public void saveLastClearTime(Context context, long tm) {
		mLastClearTime = tm;
		
		SharedPreferences sp = context.getSharedPreferences(
				SETTING_SP, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(KEY_LAST_CLEAR_TIME, tm);
		editor.commit();
	}
	
	/**
	 * Sets the flag before reading, so a failed read is not repeated either.
	 */
	public void loadSettings(Context context) {
		if (this.mSelectionLoaded) {
			return;
		}
		this.mSelectionLoaded = true;

		SharedPreferences sp = context.getSharedPreferences(
				SETTING_SP, Context.MODE_PRIVATE);
		try {
			HashMap<String, Void> map = new HashMap<String, Void>();
			// Read before the early returns, so the clear time loads even when no platform list
			// was saved.
			this.mLastClearTime = sp.getLong(KEY_LAST_CLEAR_TIME, 0);
			String value = sp.getString(KEY_PLATFORMS, null);
			// An absent or empty list leaves every platform at its default of selected.
			if (value == null || value.length() == 0) {
				return;
			}
			String[] a = value.split(",");
			if (a == null || a.length == 0) {
				return;
			}
			// The map serves as a set of names; for example, "sina_weibo,renren_sns" selects those
			// two platforms and deselects qq_weibo and kaixin_sns, and names matching no platform
			// are ignored.
			for (String p: a) {
				map.put(p, null);
			}
			for (PlatformItem item: this.mPlatforms) {
				item.mSelected = map.containsKey(item.mName);
			}
		} catch (Exception ex) {
			Logger.d(TAG, "load selection exception: " + ex);
		}
	}
	
	/**
	 * Writes only platforms that are both logged in and selected, so a selected platform that is
	 * not logged in comes back deselected on the next load. If none qualify, it writes "", which
	 * loadSettings treats as no list, and all platforms load as selected.
	 */
	public void saveSettings(Context context) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (PlatformItem item: this.mPlatforms) {
			if (item.mLogin == false || item.mSelected == false) {
				continue;
			}
			if (first == false) {
				sb.append(",");
			}
			sb.append(item.mName);
			first = false;
		}

		String value = sb.toString();
		SharedPreferences sp = context.getSharedPreferences(
				SETTING_SP, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sp.edit();
		editor.putString(KEY_PLATFORMS, value);
		editor.commit();
	}

	public long loadSession() {
		return loadSession(true);
	}
	
	/**
	 * Reads from disk only while no session is held in memory, and leaves mChangedTime as it is;
	 * after a failed read mSession is "", so later calls do not retry.
	 */
	public void tryLoadSession() {
		if (this.mSession == null) {
			loadSession(false);
		}
	}
	
	/**
	 * Returns the change time stored in the file, or 0 when storage is not mounted, the file is
	 * missing, or its content does not parse. For example, the content "42 abc" gives pos 2, sets
	 * the session to "abc" and returns 42.
	 */
	long loadSession(boolean saveChangeTime) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) == false) {
			return 0L;
		}
		
		long tm = 0L;
		RandomAccessFile fd = null;
		FileLock lock = null;		
		try {
			File f = new File(this.mSessionFile);
			if (f.isFile() == false) {
				return 0L;
			}
			// The exclusive lock from FileChannel.lock needs a writable channel, which is why the
			// file is opened with "rwd" even though it is only read here.
			fd = new RandomAccessFile(f, "rwd");
			lock = fd.getChannel().lock();
			
			// file content: "<change time> <session>"
			byte[] buff = new byte[1024];
			int len = fd.read(buff, 0, buff.length);
			// A read that fills the whole 1024-byte buffer is rejected as possibly cut off, and an
			// empty file returns -1; both give 0.
			if (len > 0 && len < buff.length) {
				String line = new String(buff, 0, len, "UTF-8");
				line = line.trim();
				int pos = line.indexOf(' ');
				if (pos > 0) {
					String s = line.substring(0, pos);
					tm = Long.parseLong(s);
					if (pos + 1 < line.length()) {
						String sess = line.substring(pos + 1);
						sess = sess.trim();
						if (sess.length() != 0) {
							this.mSession = sess;
							// False when called from tryLoadSession, so a background reload does
							// not change the recorded change time.
							if (saveChangeTime) {
								this.mChangedTime = tm;
							}
							Logger.d(TAG, "load local session");
						} else {
							// Each rejected form returns 0 without changing the session already
							// held in memory.
							return 0L;
						}
					} else {
						return 0L;
					}
				} else {
					return 0L;
				}
			} else {
				return 0L;
			}
		} catch (Exception ex) {
			// Reached mainly when the time prefix is not a number; the session becomes "" only if
			// none was held, which stops tryLoadSession from reading the file again.
			if (this.mSession == null) {
				this.mSession = "";
			}
			Logger.d(TAG, "load session exception " + ex);
		} finally {
			if (lock != null) {
				try {
					lock.release();
				} catch (Exception e) {
				}
			}
			if (fd != null) {
				try {
					fd.close();
				} catch (Exception e) {
				}
			}
		}
		return tm;
	}
	
	/**
	 * Memory is updated before the storage check, so the new session and change time take effect
	 * even when the file write fails and false is returned.
	 */
	public boolean saveSession(String sess) {
		this.mChangedTime = System.currentTimeMillis();
		this.mSession = sess;
		
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) == false) {
			return false;
		}

		RandomAccessFile fd = null;
		FileLock lock = null;		
		try {
			File dir = new File(this.mSessionDir);
			if (dir.exists() == false && dir.mkdirs() == false) {
				return false;
			}
			File f = new File(this.mSessionFile);
			fd = new RandomAccessFile(f, "rwd");
			lock = fd.getChannel().lock();

			String content = new StringBuilder()
					.append(this.mChangedTime).append(" ")
					.append(this.mSession).toString();
			byte[] content_b = content.getBytes("UTF-8");

			// Truncation keeps a shorter session from leaving old bytes behind: writing "43 xy"
			// over "42 abcdef" without it would leave "43 xycdef".
			fd.setLength(0);
			fd.write(content_b);
			return true;
		} catch (Exception ex) {
			Logger.d(TAG, "save session exception " + ex);
		} finally {
			if (lock != null) {
				try {
					lock.release();
				} catch (Exception e) {
				}
			}
			if (fd != null) {
				try {
					fd.close();
				} catch (Exception e) {
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns 0 for an empty URL, -1 when the request fails, the reply is empty or not "success",
	 * or any exception is thrown, and otherwise the server's total_number.
	 */
	public int getCommentsCount(String data_url, String tag, String data_title, int item_type) {
		int count = -1;
		try {
			if (data_url == null || data_url.length() == 0) {
				return 0;
			}
			
			ArrayList<BasicNameValuePair> params
					= new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("total_number_only", "true"));
			params.add(new BasicNameValuePair("item_type", String.valueOf(item_type)));
			params.add(new BasicNameValuePair("data_url", data_url));
			if (tag != null && tag.length() > 0) {
				params.add(new BasicNameValuePair("tag", tag));
			}
			if (data_title != null && data_title.length() > 0) {
				params.add(new BasicNameValuePair("data_title", data_title));
			}
			
			// Sent as a POST with total_number_only set, so the reply carries only the count and
			// no comment list.
			String data = NetworkUtils.executePost(102400, COMMENTS_URL, params);
			if (data == null || data.length() == 0) {
				return count;
			}
			JSONObject result = new JSONObject(data);
			String status = result.getString("message");
			if ("success".equals(status)) {
				count = result.getInt("total_number");
			} else {
				Logger.w(TAG, "get_comments count status: " + status);
			}
		} catch (Exception ex) {		
		}
		return count;
	}
	
	/**
	 * Returns null unless an app id and data_url are present and the reply reports "success". Any
	 * network, parse or missing-field error also yields null.
	 */
	public ItemSummary getItemSummary(String data_url, long id,
			String tag, String data_title, int item_type, int count) {
		try {	
			String mid = SpipeCore.getAppId();
			if (StringUtils.isEmpty(mid)) {
				return null;
			}
			if (StringUtils.isEmpty(data_url)) {
				return null;
			}
			// Uses the cached field directly, so uuid is sent only if getDeviceId has already run.
			String deviceId = this.mDeviceId;
			StringBuilder sb = new StringBuilder(SUMMARY_URL);
			sb.append("?mid=").append(Uri.encode(mid));
			if (!StringUtils.isEmpty(deviceId)) {
				sb.append("&uuid=").append(Uri.encode(deviceId));
			}
			// Loads the stored session from disk first if memory holds none, so session_key can be
			// sent right after startup.
			tryLoadSession();
			String sess = this.mSession;
			if (!StringUtils.isEmpty(sess)) {
				sb.append("&session_key=").append(Uri.encode(sess));
			}
			sb.append("&item_type=").append(item_type);
			sb.append("&comments_number=").append(count);
			sb.append("&id=").append(id);
			if (!StringUtils.isEmpty(tag)) {
				sb.append("&tag=").append(Uri.encode(tag));
			}
			sb.append("&data_url=").append(Uri.encode(data_url));
			if (!StringUtils.isEmpty(data_title)) {
				sb.append("&data_title=").append(Uri.encode(data_title));
			}

			String url = sb.toString();
			Logger.v(TAG, "item_summary request");
			String data = NetworkUtils.executeGet(102400, url);
			if (data == null || data.length() == 0) {
				return null;
			}
			
			JSONObject json = new JSONObject(data);
			String status = json.getString("message");
			if (!"success".equals(status)) {
				Logger.w(TAG, "item_summary error: " + data);
				return null;
			}
			json = json.getJSONObject("data");
			ItemSummary result = new ItemSummary();
			// These four counts are required; a missing key throws and the whole call returns
			// null.
			result.mCommentCount = json.getInt("comments_total_number");
			JSONObject act = json.getJSONObject("actions");
			result.mDiggCount = act.getInt(ACTION_DIGG);
			result.mBuryCount = act.getInt(ACTION_BURY);
			result.mFavoriteCount = act.getInt(ACTION_FAVORITE);

			// Per-user flags are optional; each is set only when its value is above 0, and a
			// missing key reads as 0.
			act = json.optJSONObject("user_actions");
			if (act != null) {
				if (act.optInt("user_digg") > 0) {
					result.mFlagDigg = true;
				}
				if (act.optInt("user_bury") > 0) {
					result.mFlagBury = true;
				}
				if (act.optInt("user_favorite") > 0) {
					result.mFlagFavorite = true;
				}
			}
			
			// isNull is true both for a missing key and for a JSON null, so either means no
			// comments.
			if (!json.isNull("comments")) {
				JSONArray array = json.getJSONArray("comments");
				int len = array.length();
				// Caps the list at the count the caller asked for: with 5 comments returned and
				// count 3, only the first 3 are kept, and a count of 0 or below adds none.
				if (len > count) {
					len = count;
				}
				for (int i = 0; i < len; i++) {
					JSONObject obj = array.getJSONObject(i);
					CommentItem ci = new CommentItem();
					ci.mId = obj.getLong("id");
					ci.mOriginId = obj.optLong("origin_id");
					ci.mPushlishTime = obj.optLong("timestamp");
					ci.mUserName = obj.getString("user_name");
					ci.mContent = obj.getString("text");
					ci.mAvatar = obj.optString("user_profile_image_url");
					ci.mPlatform = obj.optString("platform");
					result.mComments.add(ci);
				}
			}
			return result;
		} catch (SocketTimeoutException ex) {
			return null;
		} catch (IOException ex) {
			return null;
		} catch (Exception ex) {
			Log.w(TAG, "item_summary exception: " + ex);
			return null;
		}
	}
	
	/**
	 * mid and platform are always appended, encoded with Uri.encode; session_key is appended only
	 * when a non-empty session is given.
	 */
	public static String getLoginUrl(String mid, String platform, String session) {
		StringBuilder sb = new StringBuilder(LOGIN_URL);
		sb.append("?mid=").append(Uri.encode(mid));
		sb.append("&platform=").append(Uri.encode(platform));
		if (session != null && session.length() > 0) {
			sb.append("&session_key=").append(Uri.encode(session));
		}
		return sb.toString();
	}
	
	public static String getLogoutUrl(String platform, String session) {
		StringBuilder sb = new StringBuilder(LOGOUT_URL);
		sb.append("?platform=").append(Uri.encode(platform));
		if (session != null && session.length() > 0) {
			sb.append("&session_key=").append(Uri.encode(session));
		}
		return sb.toString();
	}
	
	/**
	 * uuid and session_key are added only when non-empty; count is left out when negative, so -1
	 * gives no count parameter, while min_timestamp is always sent.
	 */
	public static String getFavritesUrl(String mid, String deviceId,
			String session, int item_type,
			int offset, int count, long min_timestamp) {
		StringBuilder sb = new StringBuilder(FAVORITE_URL);
		sb.append("?mid=").append(Uri.encode(mid));

		if (deviceId != null && deviceId.length() > 0) {
			sb.append("&uuid=").append(Uri.encode(deviceId));
		}
		if (session != null && session.length() > 0) {
			sb.append("&session_key=").append(Uri.encode(session));
		}
		sb.append("&item_type=").append(item_type);
		sb.append("&offset=").append(offset);
		if (count >= 0) {
			sb.append("&count=").append(count);
		}
		sb.append("&min_timestamp=").append(min_timestamp);
		return sb.toString();
	}
}
