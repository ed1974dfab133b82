/*
 * Reads the platform values on each call rather than caching them, so a locale change shows in the
 * next request.
 */
package com.fenvinor.android.sdk.util;

import android.os.Build;

import java.util.Locale;

/**
 * The device values sent with every request.
 */
public class DeviceInfo {

    public static String osName() {
        return "Android";
    }

    public static String osVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String deviceName() {
        return Build.MODEL;
    }

    public static String language() {
        // Example: a ja_JP locale gives ja here and JP from country.
        return Locale.getDefault().getLanguage();
    }

    public static String country() {
        return Locale.getDefault().getCountry();
    }
}
