/*
 * It has a single method, so an anonymous class can be handed to registerAdViewBinder.
 */
package com.fenvinor.android.sdk.instream;

import android.view.View;

import com.fenvinor.android.sdk.model.ADVSInstreamInfoModel;

/**
 * Fills an ad row view with the ad's data.
 */
public interface ADVSInstreamAdViewBinder {

    public void bindAdData(View view, ADVSInstreamInfoModel adData);
}
