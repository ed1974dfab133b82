/*
 * Getters and setters for data tied to an ad click, such as IDs, redirect target, session and
 * click time; mode is read-only.
 */
package com.fenvinor.android.sdk.model;

public interface ADVSClickURLInfoModel {
	String ad_id();
	void setAdId(String id);
	String advertiser_id();
	void setAdvertiserId(String id);
	String dat();
	void setDat(String id);
	String url_scheme();
	void setUrlScheme(String id);
	String redirect_url();
	void setRedirectUrl(String id);
	String session_id();
	void setSessionId(String id);
	String conv_type();
	void setConvType(String id);
	long click_time();
	void setClickTime(long id);
	String mode();

}
