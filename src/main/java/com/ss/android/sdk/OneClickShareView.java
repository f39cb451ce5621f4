/*
 * A tappable platform tile with an icon, a name and a check mark. If its platform is not logged
 * in, the tile shows a desaturated icon and opens the login page when tapped; if it is logged in,
 * a tap toggles the platform's selected flag. The tile reads and writes the shared PlatformItem
 * directly, so OneClickShareDialog sees the selection and can redraw tiles through
 * updateCheckStatus.
 */
package com.ss.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.android.newmedia.R;
import com.ss.android.sdk.activity.AuthActivity;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.sdk.data.PlatformItem;

public class OneClickShareView extends RelativeLayout {

	private PlatformItem mPlatformItem;
	private ImageView mIconView;
	private TextView mNameView;
	private ImageView mCheckView;

	private Context mContext;

	private SpipeData mSpipe;

	private ColorMatrixColorFilter mGrayFilter;

	/**
	 * The attribute-based constructors neither inflate the layout nor set a platform; only the
	 * PlatformItem constructor builds a usable tile.
	 */
	public OneClickShareView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public OneClickShareView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public OneClickShareView(Context context, final PlatformItem platform) {
		super(context);
		ColorMatrix matrix = new ColorMatrix();
        // A saturation of 0.1 keeps a tenth of the colour; this filter is applied to icons of
        // logged-out platforms.
        matrix.setSaturation(0.1f);
        mGrayFilter = new ColorMatrixColorFilter(matrix);

		mContext = context;

		LayoutInflater inflator = LayoutInflater.from(this.getContext());
            inflator.inflate(R.layout.ss_platform_item2, this, true);
		mPlatformItem = platform;

		mIconView = (ImageView)findViewById(R.id.ss_icon);
		mCheckView = (ImageView)findViewById(R.id.ss_indicator);
		mNameView = (TextView)findViewById(R.id.name);

		mNameView.setText(mPlatformItem.mVerbose);
		mIconView.setImageResource(mPlatformItem.mResource);
		mSpipe = SpipeData.instance();

		// The login branch starts AuthActivity through the activity given to setActivity, so
		// setActivity must be called before the tile can be tapped. The result comes back with
		// REQ_CODE_AUTH.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mPlatformItem.mLogin) {
					Intent intent = new Intent(mContext, AuthActivity.class);
					intent.setData(Uri.parse(SpipeData.getLoginUrl(SpipeCore.getAppId(), mPlatformItem.mName, mSpipe.getSession())));
					getActivity().startActivityForResult(intent, OneClickShareDialog.REQ_CODE_AUTH);
				}
				else {
					mPlatformItem.mSelected = !mPlatformItem.mSelected;
					updateCheckStatus();
				}
			}
		});

		updateCheckStatus();
	}

    private Activity mActivity;
    public Activity getActivity() {
        return mActivity;
    }

    public void setActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public PlatformItem getPlatformItem() {
		return mPlatformItem;
	}

	public void setPlatformItem(PlatformItem pi) {
		this.mPlatformItem = pi;
	}
	


	void updateCheckStatus() {
		if (mPlatformItem.mLogin) {
		    mIconView.setImageResource(mPlatformItem.mResource);
			if (mPlatformItem.mSelected)
				mCheckView.setVisibility(View.VISIBLE);
			else {
				mCheckView.setVisibility(View.GONE);
			}
		} else {
		    // mutate gives this drawable its own state, so the gray filter does not tint other
		    // drawables loaded from the same resource. The logged-in branch reloads the resource
		    // to restore the coloured icon.
		    Drawable d = getResources().getDrawable(mPlatformItem.mResource);
            d.mutate().setColorFilter(mGrayFilter);
            mIconView.setImageDrawable(d);
			mCheckView.setVisibility(View.GONE);
		}
	}

	void showToast(int msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}
	
	void showToast(CharSequence msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}
}
