/*
 * A screen for posting a short text to chosen social platforms and browsing the comments on one
 * item. onCreate reads the item and options from intent extras, builds the input dialog with one
 * icon view per platform, and requests the first page of comments. Tapping a logged-in platform
 * toggles its selection, and tapping a logged-out one opens AuthActivity to log in. The share
 * button starts a PostMessageThread. Post results and comment pages come back as messages to
 * mHandler, where handleMsg routes them. Comments load ten at a time by offset as the list scrolls
 * to its end, and the activity result returns the post count to the caller.
 */
package com.ss.android.sdk.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.app.CommentAdapter;
import com.ss.android.sdk.app.CommentsThread;
import com.ss.android.sdk.app.ListFooter;
import com.ss.android.sdk.app.PostMessageThread;
import com.ss.android.sdk.app.SdkImageManager;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.sdk.data.CommentItem;
import com.ss.android.sdk.data.PlatformItem;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends BaseActivity {
    static final String TAG = "ShareActivity";
    
    public static final String KEY_DATA_TITLE = "data_title";
    public static final String KEY_DATA_URL = "data_url";
    public static final String KEY_ID = "item_id";
    public static final String KEY_TAG = "tag";
    public static final String KEY_ITEM_TYPE = "item_type";
    public static final String KEY_DEFAULT_TEXT = "default_text";
    public static final String KEY_EXPAND_INPUT = "expand_input";
    
    static final int INDEX_ACCOUNT = 0;
    static final int INDEX_ABOUT = 1;
    
    /**
     * Limit on the share text: a LengthFilter enforces it, the default text is cut to it, and
     * onShareTextChanged shows what is left of it.
     */
    static final int MAX_CHAR_NUMBER = 140;
    static final boolean mShowDialogAtTop = false;
    
    
    String mDataTitle;
    String mDataUrl;
    String mTag;
    long mId;
    int mItemType;
    boolean mExpandInput;
    /**
     * Color filter with saturation 0.1, used to gray the icons of logged-out platforms.
     */
    ColorMatrixColorFilter mGrayFilter;
    
    /**
     * Lets loadMore run only one page request at a time; it is cleared by every comments result,
     * whether success or error.
     */
    boolean mLoading = false;
    ArrayList<CommentItem> mList;
    CommentAdapter mAdapter;
    
    ListFooter mFooter;
    ListView mListView;

    // default share text
    String mDefaultText;
    
    //view
    View mTitleBar;
    View mHeader;
    View mTopbar;
    Dialog mInputDlg;
    
    /**
     * Shown while a post is in flight; its touch listener consumes every touch, so the dialog
     * cannot be used until the post result hides it.
     */
    View mHeaderCover;
    EditText mShareText;
    TextView mLimitText;
    LinearLayout mPlatformContainer;
    Button mShareBtn;
    TextView mTipText;
    
    View mMoreView;
    
    //util
    Runnable mTipTask = new Runnable() {
        @Override
        public void run() {
            showPendingTip();
        }
    };
    String mUserLabel;
    Parcelable mUserData;
    Handler mHandler;
    View.OnClickListener mClickListener;
    InputMethodManager mImm;
    LayoutInflater mInflater;
    int mPendingTip = R.string.ss_tip_select_platform;
    /**
     * Total number of comments; -1 means unknown until the first page arrives, and loadMore stops
     * requesting once the list size reaches it.
     */
    int mTotalNumber = -1;
    /**
     * False while a page request runs and set true only by a successful page. The scroll listener
     * loads more only when it is true, so after an error only the footer's retry can load again.
     */
    boolean mLastSuccess = true;
    /**
     * Counts successful posts that returned a comment item; it goes back to the caller as
     * post_count.
     */
    int mPostCount = 0;
    
    
    @Override
    protected void onCreate(Bundle savedInstaceState) {
        super.onCreate(savedInstaceState);
        
        SdkImageManager.tryClearCache(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ss_share_activity);
        
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0.1f);
        mGrayFilter = new ColorMatrixColorFilter(cm);
        
        
        // title bar
        mTitleBar = findViewById(R.id.ss_title_bar);
        View backBtn = findViewById(R.id.ss_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result must be set before finish so the caller receives user_data,
                // post_count and user_label.
                prepareResult();
                finish();
            }           
        });
        TextView title = (TextView)findViewById(R.id.ss_title);
        title.setText(R.string.ss_share_title);
        mMoreView = findViewById(R.id.ss_more);
        mMoreView.setVisibility(View.VISIBLE);
        // Opens the account screen; mAccountListener is a field initializer, so it already exists
        // here.
        mMoreView.setOnClickListener(mAccountListener);
        
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                handleMsg(msg);     
            }
        };

        mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               handleClick(v); 
            }
        };

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras!=null) {
            if (extras.containsKey(KEY_DATA_TITLE)) mDataTitle = extras.getString(KEY_DATA_TITLE);
            if (extras.containsKey(KEY_DATA_URL)) mDataUrl = extras.getString(KEY_DATA_URL);
            if (extras.containsKey(KEY_ID)) mId = extras.getLong(KEY_ID);
            if (extras.containsKey(KEY_TAG)) mTag = extras.getString(KEY_TAG);
            // Item type and expand flag fall back to 0 and false when the extras lack them.
            mItemType = extras.getInt(KEY_ITEM_TYPE, 0);
            // Passed back unchanged in prepareResult.
            mUserData = extras.getParcelable("user_data");
            mExpandInput = extras.getBoolean(KEY_EXPAND_INPUT, false);
            if (extras.containsKey(KEY_DEFAULT_TEXT)) mDefaultText = extras.getString(KEY_DEFAULT_TEXT);
            if (extras.containsKey("user_label")) mUserLabel = extras.getString("user_label");
        }
        
        mImm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        mInflater = LayoutInflater.from(this);
        
        //input & share dialog
        {
            mInputDlg = new Dialog(this, R.style.ss_Theme_Panel);
            mInputDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mInputDlg.setContentView(R.layout.ss_share_header);
            // Asks for the soft keyboard to show whenever the dialog opens.
            mInputDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            mInputDlg.setCancelable(true);
            mInputDlg.setCanceledOnTouchOutside(true);

            mHeaderCover = mInputDlg.findViewById(R.id.ss_header_cover);            
            mShareText = (EditText)mInputDlg.findViewById(R.id.ss_share_text);
            mLimitText = (TextView)mInputDlg.findViewById(R.id.ss_limit_text);
            
            mShareBtn = (Button)mInputDlg.findViewById(R.id.ss_share_btn);
            mTipText = (TextView)mInputDlg.findViewById(R.id.ss_tip_text);
            mPlatformContainer = (LinearLayout)mInputDlg.findViewById(R.id.ss_platform_list);
            
            // Must run after mPlatformContainer is found; mPlatforms was filled earlier by
            // super.onCreate.
            initPlatform();
        }
        
        mTopbar = findViewById(R.id.ss_top_bar);
        mTopbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputDlg();
            }           
        });
        
        View footer = mInflater.inflate(R.layout.ss_comment_footer, null, false);
        // The footer shows loading and error states, and its retry click calls loadMore.
        mFooter = new MyCommentsFooter(footer.findViewById(R.id.ss_footer_content));
        
        // comment list
        {
            mListView = (ListView)findViewById(R.id.ss_list);
            // Added before setAdapter, which ListView required on older platform versions.
            mListView.addFooterView(footer, null, true);
            mList = new ArrayList<CommentItem>();
            mAdapter = new CommentAdapter(this);
            mListView.setAdapter(mAdapter);
        }
        
        mShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleShareClick();
            }           
        });

        mShareText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(MAX_CHAR_NUMBER)});
        mShareText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onShareTextChanged();
            }
        });
        // The default text is trimmed, prefixed with a space and cut to 140 characters. For
        // example, "hello" becomes " hello", and showInputDlg later puts the cursor at 0, before
        // that space. A blank or missing default leaves the field empty.
        String text = mDefaultText!=null ? mDefaultText : "";
        text = text.trim();
        if (text.length()>0) {
            text = " " + text;
            if (text.length()>MAX_CHAR_NUMBER) {
                text = text.substring(0, MAX_CHAR_NUMBER);
            }
            mShareText.setText(text);
        }
        // Sets the initial tip and button state even when no default text was set, since the text
        // watcher has not fired.
        updateShareButton();
        
        mHeaderCover.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so nothing under the cover receives it.
                return true;
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A next page loads only when the last load succeeded, the total is known and
                // positive, the list holds more than the footer row, and the last visible row
                // reaches the end. For example, first 5 plus 6 visible gives 11, and 11 ≥
                // totalItemCount 11 triggers a load.
                if (mLastSuccess) {
                    int lastVisible = firstVisibleItem + visibleItemCount;
                    if ((mTotalNumber>0) && (totalItemCount>1) && (lastVisible>=totalItemCount)) {
                        loadMore();
                    }
                }
            }
        });

        // mTotalNumber is still -1 here, so this call always requests the first page at offset 0.
        loadMore();   
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Posting waits until the view is attached before the dialog is shown. The flag is cleared
        // so later resumes do not reopen the dialog.
        if (mExpandInput) {
            mTopbar.post(new Runnable() {
                @Override
                public void run() {
                    showInputDlg();
                }
            });
        }
        mExpandInput = false;
        
        if (mAdapter!=null) mAdapter.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Settings are saved only when the activity is really finishing, not on every pause.
        if (isFinishing()) {
            mSpipe.saveSettings(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        if (mAdapter!=null) mAdapter.onStop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (mAdapter!=null) mAdapter.onDestroy();
        // A dialog still showing when its activity is destroyed would leak its window, so it is
        // dismissed here.
        if (mInputDlg!=null && mInputDlg.isShowing()) mInputDlg.dismiss();
        
        if (mTipText!=null && mTipTask!=null) {
            mTipText.removeCallbacks(mTipTask);
        }
        
    }
    
    @Override
    public void onBackPressed() {
        prepareResult();
        super.onBackPressed();
    }
    
    /**
     * Always reports RESULT_OK; each extra is added only when it has a value, so post_count is
     * absent when nothing was posted.
     */
    void prepareResult() {
        Intent data = new Intent();
        if (mUserData!=null) data.putExtra("user_data", mUserData);
        if (mPostCount>0) data.putExtra("post_count", mPostCount);
        if (mUserLabel!=null) data.putExtra("user_label", mUserLabel);
        setResult(RESULT_OK, data);       
    }

    void showInputDlg() {
        if (!mInputDlg.isShowing()) {
            mInputDlg.show();
            mShareText.requestFocus();
            mShareText.setSelection(0);
        }
    }
    
    void onShareTextChanged() {
        // Counts the characters left, clamped at zero; for example, 100 characters typed shows 40.
        int left = MAX_CHAR_NUMBER - mShareText.getText().length();
        if (left<0) left = 0;
        mLimitText.setText(String.valueOf(left));
        updateShareButton(); 
    }

    void updateShareButton() {
        // The button is enabled only when the text is non-empty and at least one platform is both
        // logged in and selected. The tip follows the same check. A text of spaces still enables
        // the button, and handleShareClick then rejects it after trimming.
        boolean login = false;
        for (PlatformItem pi : mPlatforms) {
            if (pi.mLogin && pi.mSelected) {
                login = true;
                break;
            }
        }
        
        if (login) showTip(R.string.ss_tip_pre_send);
        else showTip(R.string.ss_tip_select_platform);
        
        boolean enabled = ((mShareText.getText().length() > 0) && login);
        mShareBtn.setEnabled(enabled);
    }
    
    /**
     * Skips the update once the activity is no longer alive.
     */
    void showPendingTip() {
        if (mAlive) {
            mTipText.setText(mPendingTip);   
        }
    }

    void showTip(int message) {
        mPendingTip = message;
        mTipText.setText(mPendingTip);
    }
    /**
     * Each view's tag is its index in mPlatforms, which handleClick and refreshStates use to find
     * the matching item.
     */
    void initPlatform() {
        int i = 0;
        for (PlatformItem pi : mPlatforms) {
            addPlatformView(i, pi);
            i++;
        }
    }

    private void addPlatformView(int index, PlatformItem pi) {
        View v = mInflater.inflate(R.layout.ss_platform_item, null, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final int margin = getResources().getDimensionPixelOffset(R.dimen.ss_platform_margin);
        lp.setMargins(margin, 0, margin, 0);
        v.setLayoutParams(lp);
        v.setOnClickListener(mClickListener);
        mPlatformContainer.addView(v);
        v.setTag(index);
        bindPlatformView(v, pi);
    }
    
    void bindPlatformView(View v, PlatformItem pi) {
        ImageView icon = (ImageView)v.findViewById(R.id.ss_icon);
        ImageView indicator = (ImageView)v.findViewById(R.id.ss_indicator);
        
        // Logged-in platforms show the full icon and a check when selected. Logged-out ones show a
        // grayed icon and no indicator.
        if (pi.mLogin) {
            icon.setImageResource(pi.mResource);
            if (pi.mSelected) {
                indicator.setVisibility(View.VISIBLE);
                indicator.setImageResource(R.drawable.ss_check_on);
            }
            else {
                indicator.setVisibility(View.INVISIBLE);
            }
        }
        else {
            Drawable d = getResources().getDrawable(pi.mResource);
            // mutate keeps the gray filter off other users of the same drawable resource.
            d.mutate().setColorFilter(mGrayFilter);
            icon.setImageDrawable(d);
            indicator.setVisibility(View.INVISIBLE);
        }
    }
    
    void handleClick(View v) {
        Object tag = v.getTag();
        // Views without an Integer tag, or with an index outside mPlatforms, are ignored.
        if (tag!=null && tag instanceof Integer) {
            int index = (Integer)tag;
            if (index>=0 && index<mPlatforms.size()) {
                PlatformItem pi = mPlatforms.get(index);
                
                if (pi.mLogin) {
                    pi.mSelected = !pi.mSelected;
                    
                    // update ui
                    bindPlatformView(v, pi);
                    updateShareButton();
                }
                else {
                    // Remembered so that refreshStates selects this platform automatically once
                    // the login succeeds.
                    mLastPlatform = pi.mName;
                    
                    Intent intent = new Intent(this, AuthActivity.class);
                    // The login URL carries the app id, platform name and current session.
                    // AuthActivity's result reaches BaseActivity.onActivityResult through
                    // REQ_CODE_AUTH.
                    String url = SpipeData.getLoginUrl(mAppId, pi.mName, mSession);
                    intent.setData(Uri.parse(url));
                    startActivityForResult(intent, REQ_CODE_AUTH);
                }
            }
        }
    }
    
    
    void handleMsg(Message msg) {
        // Messages that arrive after the activity finishes or is destroyed are dropped.
        if (!mAlive) return;
        
        switch (msg.what) {
        // post message results
        case SpipeData.MSG_POST_OK:
            handlePostSuccess(msg);
            break;
            
        case SpipeData.MSG_POST_ERROR_UNKNOWN:
            handlePostError(R.string.ss_send_fail_unknown);
            break;
        case SpipeData.MSG_POST_ERROR_NO_CONNECTION:
            handlePostError(R.string.ss_send_fail_no_connection);
            break;
        case SpipeData.MSG_POST_ERROR_NETWORK_TIMEOUT:
            handlePostError(R.string.ss_send_fail_network_timeout);
            break;
        case SpipeData.MSG_POST_ERROR_NETWORK_ERROR:
            handlePostError(R.string.ss_send_fail_network_error);
            break;
        case SpipeData.MSG_POST_ERROR_SESSION_EXPIRE:
            handlePostSessionExpired();
            break;
            
        // comment list results
        case SpipeData.MSG_COMMENTS_ERROR_UNKNOWN:
            mFooter.showError();
            mLoading = false;
            break;
        case SpipeData.MSG_COMMENTS_ERROR_NO_CONNECTION:
            mFooter.showNoConnection();
            mLoading = false;
            break;
        case SpipeData.MSG_COMMENTS_ERROR_NETWORK_TIMEOUT:
            mFooter.showNetworkTimeout();
            mLoading = false;
            break;
        case SpipeData.MSG_COMMENTS_ERROR_NETWORK_ERROR:
            mFooter.showNetworkError();
            mLoading = false;
            break;
            
        case SpipeData.MSG_COMMENTS:
            handleComments(msg);
            break;
        }
    }
    
    /**
     * The text is cleared, the cover hidden and the dialog closed on any success. The new comment
     * goes to the top of the list only when the message carries one.
     */
    void handlePostSuccess(Message msg) {
        mHeaderCover.setVisibility(View.GONE);
        mShareText.setText("");
        updateShareButton();
        if (mInputDlg.isShowing()) mInputDlg.dismiss();            
        if (msg.obj!=null) {
            try {
                CommentItem item = (CommentItem)msg.obj;
                // The cast on the line above comes first, so a non-comment object throws before
                // the count changes; the exception is swallowed.
                mPostCount++;
                mList.add(0, item);
                mAdapter.setList(mList);
                mAdapter.notifyDataSetChanged();
                mListView.setSelection(0);
            }
            catch (Exception e) {                                
            }
        }            
    }
    void handlePostError(final int resid) {
        mHeaderCover.setVisibility(View.GONE);        
        Toast.makeText(this, resid, Toast.LENGTH_SHORT).show();
        updateShareButton();
    }
    
    /**
     * Clears every login so that all icons turn gray and the button disables, then reports the
     * failure like any other post error.
     */
    void handlePostSessionExpired() {
        for (PlatformItem pi : mPlatforms)
            pi.mLogin = false;
        refreshStates();

        handlePostError(R.string.ss_send_fail_session_expire);
    }
    
    @Override
    protected void refreshStates() {
        // An empty container skips everything. A tag index outside mPlatforms returns at once and
        // skips updateShareButton.
        int childCount = mPlatformContainer.getChildCount();
        if (childCount>0) {
            for (int i=0; i<childCount; i++) {
                View v = mPlatformContainer.getChildAt(i);
                Object tag = v.getTag();
                if (tag!=null && tag instanceof Integer) {
                    int index = (Integer)tag;
                    if (index<0 || index>=mPlatforms.size())
                        return;

                    PlatformItem p = mPlatforms.get(index);
                    // The platform just used for login becomes selected once it reports logged in.
                    if (p.mLogin && p.mName.equals(mLastPlatform)) p.mSelected = true;
                    bindPlatformView(v, p);
                }
            }
            updateShareButton();
        }
    }
    
    void handleShareClick() {
        String s = mShareText.getText().toString();
        if (s!=null) s = s.trim();
        
        // Text made only of whitespace resets the field and shows an empty-content toast.
        if ((s==null) || (s.length()==0)) {
            mShareText.setText("");
            Toast.makeText(this, R.string.ss_error_empty_content, Toast.LENGTH_SHORT).show();
        }
        else {
            mImm.hideSoftInputFromWindow(mShareText.getWindowToken(), 0);
            
            ArrayList<String> platforms = new ArrayList<String>();
            for (PlatformItem pi : mPlatforms) {
                if (pi.mLogin && pi.mSelected) {
                    platforms.add(pi.mName);
                }
            }
            // Nothing logged in and selected: redraw the platforms to match the current flags and
            // tell the user.
            if (platforms.isEmpty()) {
                refreshStates();
                Toast.makeText(this, R.string.ss_error_no_platform, Toast.LENGTH_SHORT).show();
            }
            else {
                // Blocks the dialog until handleMsg gets the post result, which hides the cover
                // again.
                mHeaderCover.setVisibility(View.VISIBLE);
                PostMessageThread thr = new PostMessageThread(this, mHandler, mSession, platforms, s, mDataUrl, mId, mTag, mDataTitle, mItemType);
                thr.start();
                // Records an analytics event for the confirmed post.
                AsyncMobClickTask.onEvent(this, "xiangping", "write_confirm");
            }
        }        
    }

    /**
     * msg.obj holds the page of comments and arg1 the total. A null page counts as empty, and an
     * empty page sets the total to the current size. For example, with 20 loaded and an empty page
     * the total becomes 20, so loadMore hides the footer and stops.
     */
    void handleComments(Message msg) {
        @SuppressWarnings("unchecked")
        List<CommentItem> list = (List<CommentItem>)msg.obj;
        int total = msg.arg1;
        if (list==null) list = new ArrayList<CommentItem>();
        if (list.size()==0) total = mList.size();
        if (total<0) total = 0;
        
        mTotalNumber = total;
        mLoading = false;
        mFooter.hide();
        // Pages are appended in arrival order, and the next request offset is the new list size.
        mList.addAll(list);
        mAdapter.setList(mList);
        mAdapter.notifyDataSetChanged();
        mLastSuccess = true;
    }

    /**
     * Footer whose retry button requests the next page again after an error.
     */
    class MyCommentsFooter extends ListFooter {
        public MyCommentsFooter(View view) {
            super(view);
        }
        @Override
        protected void onRetryClick() {
            loadMore();
        }        
    }

    /**
     * Stops once the list size reaches a known total. Otherwise it requests ten comments starting
     * at the current size: with a total of 25, requests go out at offsets 0, 10 and 20, and then
     * the footer hides.
     */
    void loadMore() {
        if (!mLoading) {
            if ((mTotalNumber>=0) && (mList.size()>=mTotalNumber))
                mFooter.hide();
            else {
                // Blocks scroll-triggered loads until handleComments reports success.
                mLastSuccess = false;
                mLoading = true;
                int pageSize = 10;
                int offset = mList.size();
                mFooter.showLoading();
                CommentsThread thr = new CommentsThread(this, mHandler, mDataUrl, mId, mTag, mDataTitle, mItemType, pageSize, offset);
                thr.start();
            }
        }        
    }
    
    /**
     * Opens AccountActivity from the title bar's more button and records an analytics event first.
     */
    View.OnClickListener mAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AsyncMobClickTask.onEvent(ShareActivity.this, "xiangping", "account_setting");
            
            final Intent i = new Intent(ShareActivity.this, AccountActivity.class);
            startActivity(i);
        }
    };

}
