/*
 * Checked, so every HttpRequest call must catch or declare it; ImpTask catches it for each ad.
 */
package com.fenvinor.android.sdk.http;

/**
 * A request to the ad server that brought no usable answer; the message tells why.
 */
public class HttpRequestException extends Exception {

    public HttpRequestException(String message) {
        super(message);
    }
}
