/*
 * Extends ScrollView so that one listener hears each scroll change, along with the content view's
 * top, the visible height and the child count. The same listener is also called whenever the
 * visible bottom comes within its threshold of the content's bottom. Only the first child is
 * measured, since a ScrollView holds one content view.
 */
package com.ss.android.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that reports every scroll change to a listener, and tells it when the bottom of the
 * content comes within the listener's threshold.
 */
public class FlowScrollView extends ScrollView {

    public interface FlowListener {
        /**
         * @param sy new scroll position
         * @param oldSy previous scroll position
         * @param lly top of the content view
         * @param llHeight visible height of the scroll view
         * @param childCount children of the scroll view
         */
        void onScrollChanged(int sy, int oldSy, int lly, int llHeight, int childCount);

        void onScrollToBottom();

        /** Distance from the content's bottom at which onScrollToBottom fires. */
        int getBottomThreshold();
    }

    private FlowListener mListener;

    public FlowScrollView(Context context) {
        super(context);
    }

    public FlowScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFLowListener(FlowListener listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Read once into a local so both calls go to the same listener, even if a callback
        // replaces it.
        FlowListener listener = mListener;
        if (listener == null) {
            return;
        }
        View child = getChildAt(0);
        int height = getHeight();
        listener.onScrollChanged(t, oldt, child != null ? child.getTop() : 0, height, getChildCount());
        // Fires on every scroll change inside the zone, not just once. For example, a view 800
        // high over content 3000 high with threshold 200 fires for any t of 2000 or more.
        if (child != null && t + height >= child.getHeight() - listener.getBottomThreshold()) {
            listener.onScrollToBottom();
        }
    }
}
