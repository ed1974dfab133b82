/*
 * Turns each SDK event into one blocking GET to the ad server. Every public method takes its URL
 * from UrlBuilder and hands it to get, which applies the appconf timeout, executes the request and
 * returns the body as text. Any failure, from no connection to a non-200 status or an unreadable
 * body, reaches the caller as HttpRequestException, so callers handle a single exception type. The
 * calls block until the answer has been read; ImpTask makes them from its doInBackground.
 */
package com.fenvinor.android.sdk.http;

import android.content.Context;

import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;
import com.fenvinor.android.sdk.util.CustomLogger;
import com.fenvinor.android.sdk.util.UrlBuilder;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Sends the SDK's requests to the ad server, one GET each, and returns the body of a 200 answer.
 */
public class HttpRequest {

    public String appconfRequest(Context context) throws HttpRequestException {
        return get(UrlBuilder.appconfUrl(context));
    }

    public String appImpRequest(Context context) throws HttpRequestException {
        return get(UrlBuilder.appImpUrl(context));
    }

    public String adIconRequest(Context context, int number, int sequence) throws HttpRequestException {
        return get(UrlBuilder.adIconUrl(context, number, sequence));
    }

    public String adInstreamRequest(Context context, String adSpotId, int number, List<Integer> positions,
            int sequence) throws HttpRequestException {
        return get(UrlBuilder.adInstreamUrl(context, adSpotId, number, positions, sequence));
    }

    public String clickRequest(Context context, ADVSClickURLInfoModel item) throws HttpRequestException {
        return get(UrlBuilder.clickUrl(context, item));
    }

    public String convRequest(Context context, ADVSClickURLInfoModel item) throws HttpRequestException {
        return get(UrlBuilder.convUrl(context, item));
    }

    public String impRequest(Context context, ADVSClickURLInfoModel item) throws HttpRequestException {
        return get(UrlBuilder.impUrl(context, item));
    }

    private String get(String url) throws HttpRequestException {
        // The full URL, query included, goes to the debug log unless logging is muted.
        CustomLogger.d("HttpRequest", url);
        HttpGet request = new HttpGet(url);
        // The appconf gives the timeout in seconds. It is set on the request, which the client's
        // own parameters then leave as it is.
        int timeout = (int) (AppDavis.getAppConfInfo().getHttpTimeout() * 1000);
        // Example: an http_timeout of 30.0 gives 30000 ms, used both for connecting and for
        // waiting on reads.
        HttpConnectionParams.setConnectionTimeout(request.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(request.getParams(), timeout);

        HttpResponse response = null;
        try {
            // A new client is made for each call, so no connection is kept between requests.
            response = new DefaultHttpClient().execute(request);
        } catch (IOException e) {
            // The IOException is only printed; response stays null and becomes the Null Response
            // exception below.
            e.printStackTrace();
        }
        if (response == null) {
            throw new HttpRequestException("Null Response");
        }
        int status = response.getStatusLine().getStatusCode();
        // Any status but 200, such as 204 or 500, is a failure whatever its body holds.
        if (status != HttpStatus.SC_OK) {
            throw new HttpRequestException("HTTP status " + status);
        }
        try {
            // UTF-8 applies when the entity names no charset of its own.
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (IOException e) {
            throw new HttpRequestException("Failed to read the response: " + e.getMessage());
        }
    }
}
