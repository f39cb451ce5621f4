/*
 * Passes each finished query from GalleryQueryThread to a GalleryQueryListener on this handler's
 * thread, after checking that the listener still exists and that obj is a query.
 */
package com.ss.android.gallery.base.thread;

import android.os.Handler;
import android.os.Message;

import com.ss.android.gallery.base.data.GalleryQueryObj;
import com.ss.android.newmedia.AbsConstants;

import java.lang.ref.WeakReference;

/**
 * Hands GalleryQueryThread's answer (what 10 success, 11 error, obj the query) to the listener on
 * this handler's thread. The listener is held weakly, so a finished screen is not kept alive.
 */
public class GalleryQueryHandler extends Handler {
    private final WeakReference<GalleryQueryListener> mListener;

    public GalleryQueryHandler(GalleryQueryListener listener) {
        mListener = new WeakReference<GalleryQueryListener>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        GalleryQueryListener listener = mListener.get();
        // Drops the message once the listener has been collected or obj is not a GalleryQueryObj;
        // any other "what" value is ignored as well.
        if (listener == null || !(msg.obj instanceof GalleryQueryObj)) {
            return;
        }
        if (msg.what == AbsConstants.MSG_OK) {
            listener.onDataReceived(true, (GalleryQueryObj) msg.obj);
        } else if (msg.what == AbsConstants.MSG_ERROR) {
            listener.onDataReceived(false, (GalleryQueryObj) msg.obj);
        }
    }
}
