package com.fenvinor.android.sdk.icon;

/**
 * ADVSIconAdLoadListener
 */
public interface ADVSIconAdLoadListener {
    /**
     * It will be called when ADVSIconAdLoader is in loading to fail ad
     * @param error error message
     */
    void iconAdLoaderDidFailToLoadAdError(String error);
    /**
     * It will be called when ADVSIconAdLoader starts loading
     */
    void iconAdLoaderDisStartLoadingAd();
    /**
     * It will be called when ADVSIconAdLoader finishes loading
     */
    void iconAdLoaderDidFinishLoadingAd();
}
