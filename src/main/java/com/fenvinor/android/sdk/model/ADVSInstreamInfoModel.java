/*
 * Read-only text, list position and image URLs of one in-stream ad.
 */
package com.fenvinor.android.sdk.model;

public interface ADVSInstreamInfoModel {

    public String title();

    public String content();

    public int position();

    public String creative_url();

    public String icon_creative_url();
}
