/*
 * Draws feedback items as chat bubbles. Type 0 is aligned right with feedbackbg, and any other
 * type is aligned left with feedbackbg1. Each bubble shows the item's text and its time in the
 * local format. All instances share one static item list, so building a new adapter replaces what
 * any earlier one shows.
 */
package com.ss.android.newmedia.feedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ss.android.newmedia.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FeedbackListAdapter extends BaseAdapter {

    /**
     * Static, so each constructor's clear-and-copy changes what getCount and getItem return for
     * every live adapter, not only the new one.
     */
    private static ArrayList<FeedbackItem> items = new ArrayList<FeedbackItem>();

    private LayoutInflater mInflater;

    private Context mContext;

    public FeedbackListAdapter(Context context, List<FeedbackItem> feedbackItems) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        items.clear();
        items.addAll(feedbackItems);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        View retView = view;
        // A recycled row is reused as given; every field below is set again each time so it shows
        // no stale text, background or alignment.
        if (null == retView) {
            retView = mInflater.inflate(R.layout.feedback_item, null);
        }
        if (null == retView)
            return null;
        FeedbackItem item = items.get(position);
        TextView feedbackText = (TextView) retView.findViewById(R.id.feedback_item_text);
        feedbackText.setText(item.content);
        TextView feedbackTime = (TextView) retView.findViewById(R.id.feedback_item_time);
        // pubdate is in seconds and Date takes milliseconds, e.g. "1500" becomes 1500000 ms after
        // the epoch.
        Date date = new Date(Long.parseLong(item.pubdate) * 1000);
        feedbackTime.setText(date.toLocaleString());
        LinearLayout layout = (LinearLayout) retView.findViewById(R.id.feedback_item_area);
        // Fresh params each bind, so a recycled row that was right-aligned does not keep
        // ALIGN_PARENT_RIGHT when it shows a left-hand item.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        if(item.type == 0){
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            layout.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.feedbackbg));
        }else {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            layout.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.feedbackbg1));
        }
        layout.setLayoutParams(params);
        return retView;
    }

}
