/*
 * Opens the wall ad screen once SDK initialisation has settled. show notifies the listener first,
 * then a background task polls the static AppDavis init state; on success it starts the chosen
 * WallAdActivity class from the stored activity, and on an init error or a missing activity it
 * passes an error message to the listener.
 */
package com.fenvinor.android.sdk.wall;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.util.BaseAsyncTask;

/**
 * @class WallAdLoaderImpl
 * @brief ウォール型広告表示.
 */
public class WallAdLoaderImpl implements ADVSWallAdLoader {

    private Activity mActivity;
    /**
     * May be null; every call site checks before using it.
     */
    private ADVSWallAdLoadListener mListener;


    private class ADVSWallShowTask extends BaseAsyncTask <Void, Void, String> {

        /**
         * The activity started on success; WallAdActivity itself when show() is used.
         */
        private final Class<? extends WallAdActivity> wallAdActivityClass;

        public ADVSWallShowTask(Class<? extends WallAdActivity> customActivity) {
            wallAdActivityClass = customActivity;
        }

        @Override
        protected String doInBackground(Void... unused) {
            // Polls until one outcome is set; Done is checked first, so it wins even if an
            // exception is also present.
            while(true) {
                // 初期化正常終了
                if(AppDavis.ADVSInitStatus == AppDavis.ADVSInitStatusType.ADVSInitStatusTypeDone) {
                    // The empty string is the success signal that onPostExecute tests for.
                    return "";
                // 初期化異常終了
                } else if(AppDavis.ADVSInitException != null) {
                    return AppDavis.ADVSInitException.getMessage();
                }
            }
        }

        @Override
        protected void onPostExecute(String errorString) {

            // Any non-empty text is an init error message: the listener gets it and no activity
            // starts.
            if (!TextUtils.isEmpty(errorString)) {
                if (null != mListener) {
                    mListener.wallAdLoaderDidFailToLoadAdError(errorString);
                }
                return;
            }

            Intent intent = new Intent(mActivity, wallAdActivityClass);
            try {
                mActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                if (null != mListener) {
                    mListener.wallAdLoaderDidFailToLoadAdError(e.getMessage());
                }
            }
        }
    }


    public WallAdLoaderImpl(Activity activity) {
      this.mActivity = activity;
    }

    /**
     * @see com.fenvinor.android.sdk.wall.ADVSWallAdLoader#show()
     */
    @Override
    public void show() {
        show(WallAdActivity.class);
    }

    /**
     * @see com.fenvinor.android.sdk.wall.ADVSWallAdLoader#show(Class)
     */
    @Override
    public void show(Class<? extends WallAdActivity> customActivity) {

        // Sent before waiting on init, so it fires even when the load later fails.
        if(null != mListener){
            mListener.wallAdLoaderWillPresentWallAd();
        }

        new ADVSWallShowTask(customActivity).execute();
    }

    /**
     * @see com.fenvinor.android.sdk.wall.ADVSWallAdLoader#setOnWallAdLoadListener(ADVSWallAdLoadListener)
     */
    @Override
    public void setOnWallAdLoadListener(ADVSWallAdLoadListener listener) {
        // mListener is read again when the task finishes, so a listener set after show still gets
        // the result.
        mListener = listener;
    }

}
