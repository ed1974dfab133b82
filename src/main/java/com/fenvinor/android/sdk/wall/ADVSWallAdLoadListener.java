package com.fenvinor.android.sdk.wall;

/**
 * Set through setOnWallAdLoadListener. wallAdLoaderWillPresentWallAd fires even when loading then
 * fails.
 */
public interface ADVSWallAdLoadListener {

    /**
     * Called before the wall ad is loaded and presented.
     */
    public void wallAdLoaderWillPresentWallAd(); 

    /**
     * Called when the wall ad has failed to load the Ad
     */
    public void wallAdLoaderDidFailToLoadAdError(String error);
}
