package com.fenvinor.android.sdk.icon;

/**
 *ADVSIconAdViewListener
 */
public interface ADVSIconAdViewListener {
    /**
     * It will be called when you finish loading and receiving ad on ADVSIconAdView
     */
    void iconAdLoaderDidReceiveIconAdView();
    /**
     * It will be called when you fail to receive and load ad on ADVSIconAdView
     * @param error error message
     */
    void iconAdLoaderDidFailedToReceiveIconViewError(String error);
    /**
     * It will be called when to click ADVSIconAdView and to open a landing page like browser
     */
    void iconAdLoaderDidClickIconAdView();
}
