/*
 * ImageLoader calls one of these per load when a listener is set, passing the requested URL.
 */
package com.fenvinor.android.sdk.instream;

/**
 * Receives the result of one ImageLoader.load.
 */
public interface ADVSInstreamAdImageLoaderListener {

    public void onAdImageLoaded(String url);

    public void onAdImageLoadedFail(String url, String errorMessage);
}
