/*
 * Sends the impression requests of a batch of ads one after another on a background task,
 * recording only the ads the server answered with status 200.
 */
package com.fenvinor.android.sdk.http;

import android.content.Context;

import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;
import com.fenvinor.android.sdk.util.BaseAsyncTask;

import java.util.List;

/**
 * Sends one impression per ad in the given list, and records each one sent in ImpTaskInfoCache.
 */
public class ImpTask extends BaseAsyncTask<List<ADVSClickURLInfoModel>, Void, Void> {

    private final Context mContext;

    public ImpTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(List<ADVSClickURLInfoModel>... params) {
        HttpRequest request = new HttpRequest();
        // Only the first list passed to execute is read, and one failed ad does not stop the rest.
        for (ADVSClickURLInfoModel item : params[0]) {
            try {
                request.impRequest(mContext, item);
                ImpTaskInfoCache.add(item);
            } catch (HttpRequestException e) {
                // Not recorded, so the ad's impression is sent again the next time it is shown.
                e.printStackTrace();
            }
        }
        return null;
    }
}
