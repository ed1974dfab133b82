/*
 * The contract for fetching in-stream ads and building their row views; InstreamAdAdapterImpl owns
 * one, forwards loadAd to it, listens to it, and calls placeAd for every position that holds an
 * ad, passing the view the ListView offers for reuse.
 */
package com.fenvinor.android.sdk.instream;

import android.view.View;
import android.view.ViewGroup;

import com.fenvinor.android.sdk.model.ADVSInstreamInfoModel;

/**
 * Loads in-stream ads and places them into list item views.
 */
public interface ADVSInstreamAdPlacer {

    /**
     * Sets the binder that fills an ad row with its data.
     */
    public void registerAdViewBinder(ADVSInstreamAdViewBinder adViewBinder);

    public void setAdListener(ADVSInstreamAdPlacerListener listener);

    /**
     * Loads ads; the listener gets onAdsLoaded or onAdsLoadedFail.
     */
    public void loadAd();

    /**
     * Returns the row view for the ad: convertView, or a new view when it is null, bound to the ad.
     */
    public View placeAd(ADVSInstreamInfoModel adData, View convertView, ViewGroup parent);
}
