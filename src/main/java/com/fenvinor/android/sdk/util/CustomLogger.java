/*
 * Every SDK debug line goes through here, with the shared tag unless a caller gives its own; the
 * mute setting is checked on each call, so a change takes effect at once.
 */
package com.fenvinor.android.sdk.util;

import android.util.Log;

import com.fenvinor.android.sdk.AppDavis;

/**
 * The SDK's debug log, silent while AppDavis.setMuteLogOutput(true) is in force.
 */
public class CustomLogger {

    private static final String TAG = "AppDavis";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        // A null setting is not muted.
        if (Boolean.TRUE.equals(AppDavis.muteLogOutput())) {
            return;
        }
        Log.d(tag, msg);
    }
}
