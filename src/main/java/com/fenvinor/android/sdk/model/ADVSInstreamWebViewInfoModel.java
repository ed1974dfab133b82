package com.fenvinor.android.sdk.model;

/**
 * Size of an HTML ad; the binder truncates width and height to int.
 */
public interface ADVSInstreamWebViewInfoModel {

    /** Html */
    public String html();

    /** Width of AdView */
    public float width();

    /** Height of AdView */
    public float height();

    /** Position of AdList(Origin:0) */
    public int position();
}
