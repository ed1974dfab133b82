/*
 * Sends an app impression request on a background task after SDK initialization finishes, then
 * reports the outcome to an optional listener. The background step polls the static init status
 * and init exception on AppDavis, and it issues the request only once init is done. Any exception,
 * from the request or from init, is kept in a field that the post-execute step reads to choose the
 * failure or the success callback. The listener is read only at that point, so a listener set
 * before the task finishes is the one called.
 */
package com.fenvinor.android.sdk.appimp;

import android.content.Context;

import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.http.HttpRequest;
import com.fenvinor.android.sdk.http.HttpRequestException;
import com.fenvinor.android.sdk.util.BaseAsyncTask;

public class AppImpLoaderImpl implements ADVSAppImpLoader {
    private Context mContext;
    private ADVSAppImpLoadListener mListener;

    public AppImpLoaderImpl(Context context) {
        mContext = context;
    }

    public void notifyAppImp() {
        new ADVSNotifyAppImpTask().execute();
    }

    public void setOnAppImpLoadListener(ADVSAppImpLoadListener listener) {
        mListener = listener;
    }

    private class ADVSNotifyAppImpTask extends BaseAsyncTask<Void, Void, String> {
        private Exception mException = null;

        @Override
        protected String doInBackground(Void... params) {
            // Wait until SDK initialization has either finished or failed
            do {
                // The loop rechecks without pausing and exits only once init is done or an init
                // exception has been set.
                if (AppDavis.ADVSInitStatus == AppDavis.ADVSInitStatusType.ADVSInitStatusTypeDone) {
                    try {
                        HttpRequest request = new HttpRequest();
                        request.appImpRequest(mContext);
                    } catch (HttpRequestException e) {
                        mException = e;
                    } catch (Exception e) {
                        mException = e;
                    }
                    return null;
                } else if (AppDavis.ADVSInitException != null) {
                    mException = AppDavis.ADVSInitException;
                    return null;
                }
            } while (true);
        }

        @Override
        protected void onPostExecute(String result) {
            if (mException != null) {
                if (mListener != null) {
                    // A fixed fallback message is used when the exception has no message of its
                    // own.
                    String errorString = (mException.getMessage() != null) ? mException.getMessage() :
                                         "Failed to send appimp, due to an internal error";
                    mListener.appImpLoaderDidFailToNotifyingAppError(errorString);
                }

            } else {
                if (mListener != null) {
                    mListener.appImpLoaderDidFinishNotifyingApp();
                }
            }
        }
    }
}
