/*
 * Wraps a Picture, so changes made to the shared Picture show in every list holding it.
 */
package com.ss.android.gallery.base.data;

/**
 * An entry of a picture list. Lists hold references, so one picture can stand in several lists.
 */
public class PictureRef {
    public Picture mItem;

    public PictureRef(Picture item) {
        mItem = item;
    }
}
