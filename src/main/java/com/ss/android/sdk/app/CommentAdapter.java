/*
 * Adapts a list of CommentItem objects to comment rows, showing user name, formatted time, text, a
 * "from" platform label and an avatar. getView fills the text views and hands the avatar to the
 * base class's bindImage, keyed by the MD5 hex of its URL. The two load hooks supply the bitmap:
 * the local one reads the SdkImageManager disk cache, and the remote one downloads the image and
 * caches its raw bytes under the same key. Both hooks return a rounded copy.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.common.load.MultiIconAdapter;
import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.data.CommentItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CommentAdapter extends MultiIconAdapter<String, Void> {
    
    Context mContext;
    /**
     * Held by reference from setList, not copied; never null.
     */
    List<CommentItem> mList;
    int mMaxWidth;
    int mMaxHeight;
    
    LayoutInflater mInflater;
    /**
     * Maps a platform name to its localized "from" label; filled once in the constructor.
     */
    HashMap<String, String> mMap;
    SimpleDateFormat mDateFormat;
    SdkImageManager mImageMgr;

    public CommentAdapter(Context context) {
        super(true, R.drawable.ss_avatar_rounded, 0);
        
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mList = new ArrayList<CommentItem>();
        mMap = new HashMap<String, String>();
        
        String from = context.getString(R.string.ss_from);
        // PLATFORM_VERBOSE is indexed with the same i, so it needs at least as many entries as
        // PLATFORM_NAMES.
        for (int i=0; i<SpipeData.PLATFORM_NAMES.length; i++) {
            String s = from + context.getString(SpipeData.PLATFORM_VERBOSE[i]);
            mMap.put(SpipeData.PLATFORM_NAMES[i], s);
        }
        
        // Month-day hour:minute with no year, in the default locale and time zone.
        mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

        mImageMgr = new SdkImageManager();
        
        // Avatars are decoded within a square bound the size of ss_avatar_size.
        mMaxWidth = context.getResources().getDimensionPixelSize(R.dimen.ss_avatar_size);
        mMaxHeight = mMaxWidth;
    }
    
    public void setList(List<CommentItem> list) {
        // A null list becomes an empty one, so getCount and getView never see null.
        if (list == null) {
            mList = new ArrayList<CommentItem>();
        } else {
            mList = list;
        }
    }
    
    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int pos) {
        // Out-of-range positions return null instead of throwing.
        if (pos >= 0 && pos < mList.size()) {
            return mList.get(pos);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        
        ViewHolder holder;
        
        // A row is inflated only when there is no recycled view; its views are then looked up once
        // and cached in the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.ss_comment_row, null, false);
            
            holder = new ViewHolder();
            
            holder.avatar = (ImageView) convertView.findViewById(R.id.ss_avatar);
            holder.user = (TextView) convertView.findViewById(R.id.ss_user);
            holder.time = (TextView) convertView.findViewById(R.id.ss_time);
            holder.content = (TextView) convertView.findViewById(R.id.ss_content);
            holder.from = (TextView) convertView.findViewById(R.id.ss_from);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Unlike getItem, this has no bounds check; pos comes from the list view within getCount.
        CommentItem item = mList.get(pos);
        holder.user.setText(item.mUserName);
        
        // publish time is in seconds
        String time = mDateFormat.format(new Date(item.mPushlishTime * 1000));
        holder.time.setText(time);
        
        holder.content.setText(item.mContent);
        
        // A missing or unmapped platform shows an empty label.
        String from = "";
        if (item.mPlatform != null) {
            from = mMap.get(item.mPlatform);
            if (from == null) {
                from = "";
            }
        }
        holder.from.setText(from);
        
        String url = item.mAvatar;
        // The MD5 hex of the URL becomes the cache key and therefore part of the avatar file name.
        String md5 = DigestUtils.md5Hex(url);
        bindImage(md5, url, null, holder.avatar);
        
        return convertView;
    }

    @Override
    protected Bitmap loadImageLocal(String key, String url, Void extra) {

        // Any failure while reading or rounding is swallowed, and a null result is treated as a
        // cache miss.
        Bitmap bitmap = null;
        try {
            Bitmap src = mImageMgr.getAvatarImage(key, mMaxWidth, mMaxHeight);
            if (src != null) {
                bitmap = mImageMgr.makeRoundedBitmap(src);
            }
            
        } catch (Exception e) {

        }

        return bitmap;
    }

    @Override
    protected Bitmap loadImageRemote(String key, String url, Void extra) {

        Bitmap bitmap = null;

        try {
            // The download is capped at MAX_AVATAR_SIZE (40 KB). The raw bytes are saved only
            // after they decode, so data that cannot be decoded is never cached.
            byte[] data = NetworkUtils.downloadFile(SdkImageManager.MAX_AVATAR_SIZE, url);
            if (data != null && data.length != 0) {
                Bitmap src = BitmapUtils.decodeBitmap(data, mMaxWidth, mMaxHeight);
                if (src != null) {
                    mImageMgr.saveAvatarImage(data, key);
                    bitmap = mImageMgr.makeRoundedBitmap(src);
                }
            }

        } catch (Exception e) {

        }

        return bitmap;
    }
    
    
    /**
     * Holds the row's child views so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public ImageView avatar;
        public TextView user;
        public TextView time;
        public TextView content;
        public TextView from;
    }
}
