/*
 * A process-wide record of sent impressions: ImpTask writes it, and getListNotContained filters a
 * list down to the ads still to send. Every method locks the class, so background tasks and the UI
 * thread share one consistent set.
 */
package com.fenvinor.android.sdk.http;

import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The ads whose impression has been sent, by ad_id within the session that served them, so each
 * impression is sent once. The key is copied when recorded: an ad whose ad_id changes afterwards
 * counts as not sent.
 */
public class ImpTaskInfoCache {

    private static final Set<String> sentAds = new HashSet<String>();

    public static synchronized boolean contains(ADVSClickURLInfoModel ad) {
        return sentAds.contains(key(ad));
    }

    /**
     * Keeps the order of the given list; contains re-enters the lock this method already holds.
     */
    public static synchronized List<ADVSClickURLInfoModel> getListNotContained(List<ADVSClickURLInfoModel> ads) {
        List<ADVSClickURLInfoModel> notContained = new ArrayList<ADVSClickURLInfoModel>();
        for (ADVSClickURLInfoModel ad : ads) {
            if (!contains(ad)) {
                notContained.add(ad);
            }
        }
        return notContained;
    }

    static synchronized void add(ADVSClickURLInfoModel ad) {
        sentAds.add(key(ad));
    }

    public static synchronized void clear() {
        sentAds.clear();
    }

    private static String key(ADVSClickURLInfoModel ad) {
        // Example: session s1 and ad 7 give the key s1/7; the same ad in a new session gets a new
        // key, and a null part becomes the text null.
        return ad.session_id() + "/" + ad.ad_id();
    }
}
