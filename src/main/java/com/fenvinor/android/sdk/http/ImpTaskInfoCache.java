package com.fenvinor.android.sdk.http;

import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The ads whose impression has been sent, by ad_id, so each impression is sent once. The ad_id is
 * copied when recorded: an ad whose ad_id changes afterwards counts as not sent.
 */
public class ImpTaskInfoCache {

    private static final Set<String> sentAdIds = new HashSet<String>();

    public static synchronized boolean contains(ADVSClickURLInfoModel ad) {
        return sentAdIds.contains(ad.ad_id());
    }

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
        sentAdIds.add(ad.ad_id());
    }

    public static synchronized void clear() {
        sentAdIds.clear();
    }
}
