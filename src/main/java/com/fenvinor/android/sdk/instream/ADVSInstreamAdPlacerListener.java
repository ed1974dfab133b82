/*
 * Callbacks that InstreamAdAdapterImpl receives from its placer and passes on to the host's
 * listener when one is set; on onAdsLoaded it first refreshes the list, so the new ad rows are
 * counted.
 */
package com.fenvinor.android.sdk.instream;

import com.fenvinor.android.sdk.model.ADVSInstreamInfoModel;

import java.util.List;

/**
 * Receives the results of an in-stream ad load, its image loads and its clicks.
 */
public interface ADVSInstreamAdPlacerListener {

    public void onAdsLoaded(List<? extends ADVSInstreamInfoModel> items);

    public void onAdsLoadedFail(String errorMessage);

    public void onAdClicked(String redirectURL);

    public void onAdImageLoadedFail(String imageUrl, String errorMessage);

    public void onAdMainImageLoaded(String imageUrl);

    public void onAdIconImageLoaded(String imageUrl);
}
