/*
 * Loads icon ads in the background, puts them into the registered icon views, and re-arms a
 * one-shot refresh timer so that loading repeats. loadAd starts an IconAdTask, which waits for SDK
 * initialisation and then requests as many ads as there are views, retrying with growing delays.
 * Its onPostExecute draws the results, starts an ImpTask for the ads that
 * ImpTaskInfoCache.getListNotContained returns, notifies the listener and calls
 * startAutoRefreshing. The timer and task fields are guarded by the loader's monitor, which the
 * timer thread also takes. setRefreshInterval only stages a new interval; the next
 * startAutoRefreshing clamps and applies it.
 */
package com.fenvinor.android.sdk.icon;

import android.content.Context;

import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.http.HttpRequest;
import com.fenvinor.android.sdk.http.HttpRequestException;
import com.fenvinor.android.sdk.http.ImpTask;
import com.fenvinor.android.sdk.http.ImpTaskInfoCache;
import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;
import com.fenvinor.android.sdk.model.IconInfoModelImpl;
import com.fenvinor.android.sdk.util.BaseAsyncTask;
import com.fenvinor.android.sdk.util.CustomLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class IconAdLoaderImpl implements ADVSIconAdLoader {
    private class IconAdTask extends BaseAsyncTask<Void, Void, List<ADVSClickURLInfoModel>> {
        /**
         * Upper bound for the doubling retry delay, in milliseconds: one minute, 60000 ms.
         */
        private static final long MAX_CONNECT_INTERVAL = 1000L * 60L;
        private Exception mException = null;

        @Override
        protected List<ADVSClickURLInfoModel> doInBackground(Void... params) {
            // Polls every 100 ms until initialisation is done. If initialisation recorded an
            // exception, the task returns null and onPostExecute reports that exception's message.
            // This loop does not check isCancelled.
            while (AppDavis.ADVSInitStatus != AppDavis.ADVSInitStatusType.ADVSInitStatusTypeDone) {
                if (AppDavis.ADVSInitException != null) {
                    mException = AppDavis.ADVSInitException;
                    return null;
                }
                CustomLogger.d("IconAdTask waits until ADVSInitStatusTypeDone");
                sleep(100);
            }
            long connectTime = System.currentTimeMillis();
            // The configured retry interval is in seconds and is converted to milliseconds. For
            // example, 2.5 gives retries after 2500, 5000 and 10000 ms, and later ones are capped
            // at 60000 ms. The first request runs at once, because connectTime starts at the
            // current time.
            long connectInterval = (long)(AppDavis.getAppConfInfo().getAppconfRetryInterval() * 1000.0);
            List<ADVSClickURLInfoModel> iconInfoList = null;
            // Retry with a doubling interval until ads are received or the task is cancelled
            while(iconInfoList == null && !isCancelled()) {
                // Waits in 100 ms steps rather than the whole interval, so a cancel is seen within
                // about 100 ms.
                if(connectTime > System.currentTimeMillis()) {
                    CustomLogger.d("IconAdTask waits until getting iconInfoList");
                    sleep(100);
                    continue;
                }
                try {
                    // Asks for one ad per registered view, tagged with the current sequence. A
                    // success clears the error left by an earlier failed attempt.
                    iconInfoList = IconInfoModelImpl.parseJson(new HttpRequest().adIconRequest(mContext,iconList.size(),sequence));
                    mException = null;
                } catch (HttpRequestException e) {
                    mException = e;
                } catch (JSONException e) {
                    mException = e;
                }
                connectTime = System.currentTimeMillis() + connectInterval;
                connectInterval = Math.min(connectInterval*2, MAX_CONNECT_INTERVAL);
            }
            return iconInfoList;
        }

        @Override
        protected void onPostExecute(List<ADVSClickURLInfoModel> iconInfoModels) {
            // A null or empty result with no recorded error is still treated as a failure,
            // reported as "No ads".
            if (mException == null && (iconInfoModels == null || iconInfoModels.size() == 0)) {
                mException = new Exception("No ads");
            }
            if(mException != null) {
                if (listener != null) {
                    String errorString = (mException.getMessage() != null) ? mException.getMessage() :"Failed to load ads, due to an internal error";
                    listener.iconAdLoaderDidFailToLoadAdError(errorString);
                }
                return;
            }
            this.drawAds(iconInfoModels);
            List<ADVSClickURLInfoModel> infoModels = ImpTaskInfoCache.getListNotContained(iconInfoModels);
            if (infoModels.size() > 0) {
                new ImpTask(mContext).execute(infoModels);
            }
            if (listener != null) {
                listener.iconAdLoaderDidFinishLoadingAd();
            }
            // Clears the finished task, unless the timer thread has already replaced it, then
            // schedules the next one-shot refresh timer.
            synchronized (IconAdLoaderImpl.this) {
                if (iconAdTask == this) {
                    iconAdTask = null;
                }
                startAutoRefreshing();
            }
            // Advances the request sequence and wraps it, so 999 is followed by 0.
            sequence = (sequence + 1) % maxSequence;
        }

        private void drawAds(List<ADVSClickURLInfoModel> iconInfoModels) {
            // View i gets ad i. With 5 views, a configured maximum of 4 and 3 ads, views 0 to 2
            // are filled, view 3 is skipped and view 4 is never reached.
            int count = Math.min(iconList.size(), AppDavis.getAppConfInfo().getIconAdConf().getMaxNum());
            for (int i = 0; i < count; i++) {
                if (iconList.get(i) == null || i >= iconInfoModels.size()) {
                    continue;
                }
                IconInfoModelImpl iconInfoModel = (IconInfoModelImpl) iconInfoModels.get(i);
                iconList.get(i).setItem(iconInfoModel);
            }
        }

        /**
         * An interruption is swallowed; each caller's loop re-checks its own condition afterwards.
         */
        private void sleep(long time) {
            try {
                Thread.sleep(time);
            } catch(InterruptedException e) {
            }
        }
    }

    /**
     * Views are kept in the order they were added; that index selects which ad each view shows.
     */
    private final List<IconAdView> iconList = new ArrayList<IconAdView>();
    private final int maxSequence = 1000;

    private float refreshInterval;
    private int sequence;
    private Context mContext = null;
    /**
     * Holds an interval staged by setRefreshInterval; it is null when nothing is pending.
     */
    private Float tempRefreshInterval;
    private Timer timer = null;
    private IconAdTask iconAdTask = null;
    private ADVSIconAdLoadListener listener;

    /**
     * Arms the refresh timer at once, so a first load is attempted after the default interval even
     * if loadAd is never called.
     */
    public IconAdLoaderImpl(Context context) {
        mContext = context;
        refreshInterval = AppDavis.getAppConfInfo().getIconAdConf().getRefreshDefault();
        sequence = 0;
        startAutoRefreshing();
    }

    @Override
    public void addIconView(IconAdView adView) {
        if (adView == null) {
            return;
        }
        iconList.add(adView);
    }

    @Override
    public synchronized void loadAd() {
        // With no views there is nothing to fill, so the listener gets an error and no request is
        // made.
        if (iconList.size() == 0) {
            if (listener != null) {
                listener.iconAdLoaderDidFailToLoadAdError("Need to set the ADVSIconAdView in advance");
            }
            return;
        }
        // The previous task is asked to cancel without interrupting its thread; its retry loop
        // stops when it sees isCancelled.
        if (iconAdTask != null) {
            iconAdTask.cancel(false);
            iconAdTask = null;
        }
        if (listener != null) {
            listener.iconAdLoaderDisStartLoadingAd();
        }
        this.iconAdTask = new IconAdTask();
        this.iconAdTask.execute();
    }

    @Override
    public synchronized void startAutoRefreshing() {
        // Applies any staged interval first. This may itself stop and restart the timer; the
        // nested call finds nothing staged and returns early.
        updateRefreshIntervalFromTemporaryValue();
        // An existing timer means a refresh is already scheduled, so no second one is created.
        if (this.timer != null) {
            return;
        }
        final Timer oneShotTimer = new Timer();
        this.timer = oneShotTimer;
        // The timer is one-shot: run cancels it, which ends its thread, and clears the field so
        // the next startAutoRefreshing can create a new timer. Under the loader's lock it loads
        // only while the field still holds it, so a stop or restart in the meantime wins. The
        // delay is in milliseconds; 30 s gives 30000 ms.
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                CustomLogger.d("timer","timer running");
                oneShotTimer.cancel();
                synchronized (IconAdLoaderImpl.this) {
                    if (IconAdLoaderImpl.this.timer != oneShotTimer) {
                        return;
                    }
                    IconAdLoaderImpl.this.loadAd();
                    IconAdLoaderImpl.this.timer = null;
                }
            }
        }, (long)(this.refreshInterval*1000.0f));
    }

    @Override
    public synchronized void stopAutoRefreshing() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        if (this.iconAdTask != null) {
            this.iconAdTask.cancel(false);
            this.iconAdTask = null;
        }
    }

    @Override
    public void setRefreshInterval(float interval) {
        // Compares against the pending value if there is one, otherwise against the current one.
        // An unchanged value stages nothing, and no clamping happens here.
        final float currentInterval = (tempRefreshInterval == null) ? refreshInterval : tempRefreshInterval;
        if (currentInterval == interval) {
            return;
        }
        tempRefreshInterval = interval;
    }

    private void updateRefreshIntervalFromTemporaryValue() {
        if (tempRefreshInterval == null) {
            return;
        }
        float tempInterval = tempRefreshInterval;
        tempRefreshInterval = null;
        int refreshMin = AppDavis.getAppConfInfo().getIconAdConf().getRefreshMin();
        int refreshMax = AppDavis.getAppConfInfo().getIconAdConf().getRefreshMax();
        // Clamps the staged value to the configured range. For example, with a minimum of 10 and a
        // maximum of 120, a staged 5 becomes 10.
        if (tempInterval < refreshMin) {
            tempInterval = refreshMin;
        } else if (tempInterval > refreshMax) {
            tempInterval = refreshMax;
        }
        if (tempInterval == refreshInterval) {
            return;
        }
        refreshInterval = tempInterval;
        // With no timer armed, the new interval is simply used by the next start. Otherwise the
        // timer is restarted so the new delay takes effect now. That restart also cancels any
        // running load task through stopAutoRefreshing.
        if (timer == null) {
            return;
        }
        stopAutoRefreshing();
        startAutoRefreshing();
    }

    @Override
    public void setOnIconAdLoadListener(ADVSIconAdLoadListener listener) {
        this.listener = listener;
    }
}
