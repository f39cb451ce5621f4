/*
 * Vertical layout with a header above the scroll view, hidden by a negative top margin equal to
 * its height. Touches first pass onInterceptTouchEvent, which takes over the gesture once the
 * finger moves down past the touch slop while the scroll view is at its top; onTouchEvent then
 * moves the header by the pull and, on release, either starts refreshing or hides the header
 * again. While refreshing no new pull starts, until onRefreshComplete resets the header.
 */
package com.ss.android.common.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.android.common.R;
import com.ss.android.common.ui.view.FlowScrollView;

/**
 * Puts a pull-to-refresh header above a {@link FlowScrollView}. The header is hidden (pushed up by
 * a negative top margin) until the user pulls down while the scroll view is at its top; released
 * past the header's height, it stays open showing progress and the listener's onRefresh runs,
 * until onRefreshComplete.
 */
public class PullableScrollView extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /** The pull moves the header by half the finger's way. */
    private static final float RESISTANCE = 2f;

    private final View mHeader;
    private final View mArrow;
    private final View mProgress;
    private final TextView mLabel;
    /**
     * Minimum downward move, in pixels, before a gesture counts as a pull.
     */
    private final int mTouchSlop;
    /**
     * Measured once in the constructor; it is the pull needed to refresh and the header's hidden
     * offset.
     */
    private int mHeaderHeight;

    private FlowScrollView mScrollView;
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private boolean mDragging;
    /**
     * Y of the last ACTION_DOWN; the pull is measured from here, not from where the slop was
     * crossed.
     */
    private float mStartY;
    /**
     * Header offset from the pull, in pixels; compared with mHeaderHeight when the finger is
     * released.
     */
    private int mPull;

    public PullableScrollView(Context context) {
        this(context, null);
    }

    public PullableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
        mArrow = mHeader.findViewById(R.id.pull_to_refresh_image);
        mProgress = mHeader.findViewById(R.id.pull_to_refresh_progress);
        mLabel = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);

        // Measured with no constraints to get the header's natural height before any layout; if
        // that is 0, 60 dp is used.
        mHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mHeaderHeight = mHeader.getMeasuredHeight();
        if (mHeaderHeight <= 0) {
            mHeaderHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        }
        // Added at index 0 with a fixed height, so the header is always the top child.
        addView(mHeader, 0, new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight));
        resetHeader();
    }

    /** Adds the scroll view below the header, filling the rest. */
    public void setScrollView(FlowScrollView scrollView) {
        // Removes the previous scroll view so only one stays below the header.
        if (mScrollView != null) {
            removeView(mScrollView);
        }
        mScrollView = scrollView;
        if (scrollView != null) {
            addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /** Hides the header again and resets its label. */
    public void onRefreshComplete() {
        mRefreshing = false;
        mDragging = false;
        resetHeader();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStartY = ev.getY();
                // Each new gesture starts undecided.
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move past the slop while at the top and not refreshing is taken
                // over; once this returns true the child gets a cancel and later events come to
                // onTouchEvent.
                if (!mRefreshing && atTop() && ev.getY() - mStartY > mTouchSlop) {
                    mDragging = true;
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStartY = ev.getY();
                // A down reaching here was not consumed by a child; returning true keeps the rest
                // of the gesture coming.
                return true;
            case MotionEvent.ACTION_MOVE:
                // The same test for gestures that no child consumed and so were never intercepted.
                if (!mDragging && !mRefreshing && atTop() && ev.getY() - mStartY > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    // A finger 200 px below the start gives a pull of 100; with a header 80 tall
                    // that shows the release label and a top margin of min(100, 160) - 80 = 20.
                    mPull = Math.max(0, (int) ((ev.getY() - mStartY) / RESISTANCE));
                    mLabel.setText(mPull >= mHeaderHeight
                            ? R.string.pull_to_refresh_release_label
                            : R.string.pull_to_refresh_pull_label);
                    // The margin is capped at the header's height, so the header drops at most one
                    // header height below its resting place.
                    setHeaderTop(Math.min(mPull, mHeaderHeight * 2) - mHeaderHeight);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    // Only a finger lifted past the header's height refreshes; a cancel always
                    // just hides the header.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && mPull >= mHeaderHeight) {
                        startRefreshing();
                    } else {
                        resetHeader();
                    }
                }
                return true;
            default:
                // Other actions, such as extra pointers, are consumed only during a pull.
                return mDragging;
        }
    }

    private boolean atTop() {
        // Without a scroll view a pull never starts.
        return mScrollView != null && mScrollView.getScrollY() == 0;
    }

    private void startRefreshing() {
        mRefreshing = true;
        mLabel.setText(R.string.pull_to_refresh_refreshing_label);
        mProgress.setVisibility(View.VISIBLE);
        mArrow.setVisibility(View.GONE);
        // Margin 0 keeps the whole header visible until onRefreshComplete.
        setHeaderTop(0);
        if (mListener != null) {
            mListener.onRefresh();
        }
    }

    private void resetHeader() {
        mPull = 0;
        mLabel.setText(R.string.pull_to_refresh_pull_label);
        mProgress.setVisibility(View.GONE);
        mArrow.setVisibility(View.VISIBLE);
        setHeaderTop(-mHeaderHeight);
    }

    private void setHeaderTop(int top) {
        LayoutParams lp = (LayoutParams) mHeader.getLayoutParams();
        // Skips the layout request when the margin is unchanged, which happens on most move events
        // past the cap.
        if (lp.topMargin != top) {
            lp.topMargin = top;
            mHeader.setLayoutParams(lp);
        }
    }
}
