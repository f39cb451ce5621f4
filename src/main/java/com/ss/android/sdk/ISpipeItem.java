/*
 * Describes a shareable item: its URL, tag, id, title, context-dependent default and quick-share
 * texts, and its item type.
 */
package com.ss.android.sdk;

import android.content.Context;

public interface ISpipeItem {
	public String getDataUrl();
	
	public String getTag();
	
	public long getId();
	
	public String getDataTitle() ;
	
	public String getDefaultComment(Context context);
	
	public String getQuickShareContent(Context context);
	
	public SpipeCore.ItemType getItemType();
}
