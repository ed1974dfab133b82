/*
 * Holds the click data for one wall ad and builds it from the query string of a URI. parseUrl
 * reads seven query parameters through the setters and returns null as soon as one is absent.
 * click_time is never taken from the URI and is left to setClickTime. Equality and hashing look
 * only at advertiser_id and url_scheme, so two clicks with the same advertiser and scheme count as
 * one value whatever their ad, session or click time.
 */
package com.fenvinor.android.sdk.model;

import android.net.Uri;

import com.fenvinor.android.sdk.constants.RequestParameterConstants;
import com.fenvinor.android.sdk.constants.ResponseParameterConstants;

public class WallInfoModelImpl implements ADVSClickURLInfoModel{
    /**
     * Every field starts null (click_time at 0). The fields are public, so direct assignment can
     * fill them without going through the setters.
     */
    public String redirect_url = null;
    public String dat = null;
    public String session_id = null;
    public String ad_id = null;
    public String advertiser_id = null;
    public String conv_type = null;
    public String url_scheme = null;
    public long click_time = 0;

    @Override
    public String ad_id() {
        return this.ad_id;
    }

    @Override
    public void setAdId(String adId) {
        this.ad_id = adId;
    }

    @Override
    public String advertiser_id() {
        return this.advertiser_id;
    }

    @Override
    public void setAdvertiserId(String advertiserId) {
        this.advertiser_id = advertiserId;
    }

    @Override
    public String dat() {
        return this.dat;
    }

    @Override
    public void setDat(String dat) {
        this.dat = dat;
    }

    @Override
    public String url_scheme() {
        return this.url_scheme;
    }

    @Override
    public void setUrlScheme(String urlScheme) {
        this.url_scheme = urlScheme;
    }

    @Override
    public String redirect_url() {
        return this.redirect_url;
    }

    @Override
    public void setRedirectUrl(String redirectUrl) {
        this.redirect_url = redirectUrl;
    }

    @Override
    public String session_id() {
        return this.session_id;
    }

    @Override
    public void setSessionId(String sessionId) {
        this.session_id = sessionId;
    }

    @Override
    public String conv_type() {
        return this.conv_type;
    }

    @Override
    public void setConvType(String convType) {
        this.conv_type = convType;
    }

    @Override
    public long click_time() {
        return this.click_time;
    }

    @Override
    public void setClickTime(long clickTime) {
        this.click_time = clickTime;
    }

    @Override
    public String mode() {
        // conv_type must be set before this is called, because a null value throws
        // NullPointerException at equals. Any other value, including an unknown one, yields the
        // empty string rather than a mode.
        if (conv_type().equals(ResponseParameterConstants.CONV_TYPE_APP)) {
            return RequestParameterConstants.MODE_BEACON;
        } else {
            return "";
        }
    }

    /**
     * Parameters are checked in a fixed order: ad_id, advertiser_id, dat, url_scheme, conv_type,
     * redirect_url, session_id. Only a missing key (null) rejects the URI; a present but empty
     * value is stored as is. On rejection the half-filled object is dropped, so callers get either
     * a fully populated item or null.
     */
    public static WallInfoModelImpl parseUrl(Uri uri) {
        WallInfoModelImpl item = new WallInfoModelImpl();

        if (uri.getQueryParameter(ResponseParameterConstants.AD_ID) == null)
            return null;
        item.setAdId(uri.getQueryParameter(ResponseParameterConstants.AD_ID));

        if (uri.getQueryParameter(ResponseParameterConstants.ADVERTISER_ID) == null)
            return null;
        item.setAdvertiserId(uri.getQueryParameter(ResponseParameterConstants.ADVERTISER_ID));

        if (uri.getQueryParameter(ResponseParameterConstants.DAT) == null)
            return null;
        item.setDat(uri.getQueryParameter(ResponseParameterConstants.DAT));

        if (uri.getQueryParameter(ResponseParameterConstants.URL_SCHEME) == null)
            return null;
        item.setUrlScheme(uri.getQueryParameter(ResponseParameterConstants.URL_SCHEME));

        if (uri.getQueryParameter(ResponseParameterConstants.CONV_TYPE) == null)
            return null;
        item.setConvType(uri.getQueryParameter(ResponseParameterConstants.CONV_TYPE));

        if (uri.getQueryParameter(ResponseParameterConstants.REDIRECT_URL) == null)
            return null;
        item.setRedirectUrl(uri.getQueryParameter(ResponseParameterConstants.REDIRECT_URL));

        if (uri.getQueryParameter(ResponseParameterConstants.SESSION_ID) == null)
            return null;
        item.setSessionId(uri.getQueryParameter(ResponseParameterConstants.SESSION_ID));

        return item;
    }

    @Override
    public int hashCode() {
        // StringBuilder appends a null field as the text "null". For example, advertiser_id "abc"
        // with url_scheme "testapp:" hashes the string "WallInfoModelImplabctestapp:". The same
        // two fields drive equals, so equal objects always get equal hash codes.
        String str = new StringBuilder().append(this.getClass().getSimpleName()).
                append(this.advertiser_id()).
                append(this.url_scheme()).
                toString();
        return str.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        // instanceof, rather than a class comparison, lets a subclass instance compare equal to
        // this one.
        if (!(o instanceof WallInfoModelImpl))
            return false;

        WallInfoModelImpl info = (WallInfoModelImpl)o;

        // Two nulls count as a match; a null on only one side does not.
        if (this.advertiser_id() == null) {
            if (info.advertiser_id() != null)
                return false;
        } else {
            if (!this.advertiser_id().equals(info.advertiser_id()))
                return false;
        }

        if (this.url_scheme() == null) {
            if (info.url_scheme() != null)
                return false;
        } else {
            if (!this.url_scheme().equals(info.url_scheme()))
                return false;
        }

        // click_time, ad_id, dat, conv_type, redirect_url and session_id play no part here.
        return true;
    }
}
