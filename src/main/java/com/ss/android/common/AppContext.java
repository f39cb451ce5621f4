/*
 * Interface for the host application's context, name, version and channel, implemented elsewhere.
 */
package com.ss.android.common;

import android.content.Context;

/**
 * What the shared library needs to know about the application it runs in.
 */
public interface AppContext {

    Context getContext();

    String getAppName();

    String getVersion();

    String getChannel();
}
