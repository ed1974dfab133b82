/*
 * Gives each ad server API its own host and path as a fresh Uri.Builder, so callers can append
 * query parameters; one flag read at class load moves every API to the same local development
 * server.
 */
package com.fenvinor.android.sdk.constants;

import android.net.Uri;

// This class holds the URLs of the ad server's APIs.
public class RequestUrlConstants {

    /**
     * true selects the development server (the same paths on http://localhost:8080, where
     * stubs/AdServer.java listens). Set by the system property appdavis.dev, e.g.
     * -Dappdavis.dev=true.
     */
    private static boolean DEV = Boolean.getBoolean("appdavis.dev");

    private static final String DEV_SERVER = "http://localhost:8080";

    public static Uri.Builder ADVSRequestUrlGettingAd() {
        return url("ad.adsdk.example", "/ad");
    }

    public static Uri.Builder ADVSRequestUrlAppImp() {
        return url("appimp.adsdk.example", "/appimp");
    }

    public static Uri.Builder ADVSRequestUrlMeasureImp() {
        return url("imp.adsdk.example", "/imp");
    }

    public static Uri.Builder ADVSRequestUrlClickEvent() {
        return url("click.adsdk.example", "/click");
    }

    public static Uri.Builder ADVSRequestUrlConversion() {
        return url("conv.adsdk.example", "/conv");
    }

    public static Uri.Builder ADVSRequestURLAppConfInfo() {
        return url("appconf.adsdk.example", "/appconf");
    }

    // A new builder on every call, as callers append their own query parameters to it.
    private static Uri.Builder url(String host, String path) {
        // Boolean.getBoolean is true only for the text true, in any case, so a missing or other
        // value keeps the real hosts; nothing here changes DEV after class load.
        return Uri.parse((DEV ? DEV_SERVER : "http://" + host) + path).buildUpon();
    }
}
