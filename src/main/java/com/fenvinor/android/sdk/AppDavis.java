package com.fenvinor.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.widget.ListAdapter;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.fenvinor.android.sdk.appimp.ADVSAppImpLoader;
import com.fenvinor.android.sdk.appimp.AppImpLoaderImpl;
import com.fenvinor.android.sdk.http.HttpRequest;
import com.fenvinor.android.sdk.http.HttpRequestException;
import com.fenvinor.android.sdk.icon.ADVSIconAdLoader;
import com.fenvinor.android.sdk.icon.IconAdLoaderImpl;
import com.fenvinor.android.sdk.instream.ADVSInstreamAdAdapter;
import com.fenvinor.android.sdk.instream.ADVSInstreamAdPlacer;
import com.fenvinor.android.sdk.instream.InstreamAdAdapterImpl;
import com.fenvinor.android.sdk.instream.InstreamAdPlacerImpl;
import com.fenvinor.android.sdk.model.AppConfInfoModel;
import com.fenvinor.android.sdk.util.BaseAsyncTask;
import com.fenvinor.android.sdk.util.CustomLogger;
import com.fenvinor.android.sdk.util.UserSetting;
import com.fenvinor.android.sdk.wall.ADVSWallAdLoader;
import com.fenvinor.android.sdk.wall.WallAdLoaderImpl;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 *
 * ADVS SDKに関する設定や、ADVS SDKトップレベルのAPIを提供するクラスです。
 */
public class AppDavis {

    /**
     * ADVS SDKの初期化状態。
     */
    public enum ADVSInitStatusType {
        /** 未取得。 */
        ADVSInitStatusTypeNone,
        /** ADVS SDKの初期化を実行中。 */
        ADVSInitStatusTypeStart,
        /** ADVS SDKの初期化に成功。 */
        ADVSInitStatusTypeDone,
        /** ADVS SDKの初期化に失敗。*/
        ADVSInitStatusTypeError,
    }

    /**
     *　ADVS SDKの初期化状態。
     */
    public static ADVSInitStatusType ADVSInitStatus = ADVSInitStatusType.ADVSInitStatusTypeNone;

    /**
     * ADVS SDKの初期化に失敗した場合に発生した例外オブジェクト。
     * 成功した場合はnull。
     */
    public static Exception ADVSInitException = null;

    /**
     * 非同期タスクをスレッド制御するオブジェクト。
     */
    public static ExecutorService ADVSFixedThreadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    /**
     * ADVS APIを利用する前に 必ず呼び出して下さい。<br/>
     * ```ADVSInitStatus``` を参照し、初期化の進捗を確認して下さい。. <br/>
     * 初期化終了後にADVS API (iconAdLoader, wallAdLoader, appImpLoader ...)を呼び出して下さい。<br/>
     * 以下の引数が必要です。
     *
     * @param context アプリのContext
     * @param mediaId アプリのメディアID
     */
    public static synchronized void init(Context context, String mediaId) {
        // Only one init task runs at a time. cancel(false) does not interrupt the old task; its
        // retry loop stops at its next isCancelled() check instead of retrying alongside the new
        // one.
        if (advertisingIdTask != null) {
            advertisingIdTask.cancel(false);
            advertisingIdTask = null;
        }
        AppDavis.mediaId = mediaId;
        // Status and exception are reset before the task starts. A caller polling right after
        // init() therefore sees Start, with no stale exception left from an earlier run.
        ADVSInitStatus = ADVSInitStatusType.ADVSInitStatusTypeStart;
        ADVSInitException = null;

        advertisingIdTask = new AdvertisingIdTask(context);
        advertisingIdTask.execute();
    }


    /**
     * {@link ADVSAppImpLoader}を生成するクラスファクトリーメソッドです。<br/>
     * このAPIは{@link AppDavis#init(Context, String)}メソッドが正常に読び出されて初めて利用可能となります。<br/>
     * 利用可能であれば{@link AppDavis#ADVSInitStatus}が ```ADVSInitStatusTypeDone``` が返されます。<br/>
     * @param context {@link android.app.Activity}または{@link android.app.Service}のインスタンスを指定して下さい。
     * @return 　アプリインストールレポーターApp Installation ReporterのAPIを提供するインスタンス
     */
    public static ADVSAppImpLoader createAppImpLoader(Context context) {
        return new AppImpLoaderImpl(context);
    }

    /**
     * {@link ADVSIconAdLoader}を生成するクラスファクトリーメソッドです。<br/>
     * このAPIはADVS APIであるinit()メソッドが正常に読び出されて初めて利用可能となります。
     * 利用可能であればADVSInitStatus（ADVSInitStatusType）が ```ADVSInitStatusTypeDone``` を返します。
     *
     * @param context {@link android.app.Activity}または{@link android.app.Service}のインスタンスを指定して下さい。
     * @return icon ad loader
     */
    public static ADVSIconAdLoader createIconAdLoader(Context context) {
        return new IconAdLoaderImpl(context);
    }

    /**
     * {@link ADVSWallAdLoader}を生成するクラスファクトリーメソッドです。<br/>
     * このAPIはADVS APIであるinit()メソッドが正常に読び出されて初めて利用可能となります。
     * 利用可能であればADVSInitStatus（ADVSInitStatusType）が ```ADVSInitStatusTypeDone``` を返します。
     *
     * @param activity Wall Adを表示するActivityを指定してください
     * @return wall ad loader
     */
    public static ADVSWallAdLoader createWallAdLoader(Activity activity) {
        return new WallAdLoaderImpl(activity);
    }

    /**
     * オリジナールListViewAdapterを指定すると、ListViewに広告と連携した広告を表示するAdapterを返すファクトリメソッド
     *
     * @param context アプリのContext
     * @param originalAdapter 元のAdapter
     * @param adSpotId 広告枠ID
     * @return 広告を挿入するAdapter
     */
    public static <T extends ListAdapter> ADVSInstreamAdAdapter<T> createInstreamAdAdapter(
            Context context, T originalAdapter, String adSpotId) {
        // Same as the five-argument overload called with adCount 0 and positions null.
        return new InstreamAdAdapterImpl<T>(context, originalAdapter, adSpotId, 0, null);
    }

    /**
     * オリジナールListViewAdapterを指定すると、ListViewに広告と連携した広告を表示するAdapterを返すファクトリメソッド
     *
     * @param context アプリのContext
     * @param originalAdapter 元のAdapter
     * @param adSpotId 広告枠ID
     * @param adCount 広告の数
     * @param positions 広告の挿入位置
     * @return 広告を挿入するAdapter
     */
    public static <T extends ListAdapter> ADVSInstreamAdAdapter<T> createInstreamAdAdapter(
            Context context, T originalAdapter, String adSpotId,
            int adCount, List<Integer> positions) {
        return new InstreamAdAdapterImpl<T>(context, originalAdapter, adSpotId,
                adCount, positions);
    }

    /**
     * CursorAdapterやArrayAdapterを使わないListViewに広告を入れる場合はこちらのファクトリメソッド
     *
     * @param context アプリのContext
     * @param adSpotId 広告枠ID
     * @return 広告の配置を扱うインスタンス
     */
    public static ADVSInstreamAdPlacer createInstreamAdPlacer(Context context, String adSpotId) {
        // Same as the four-argument overload called with adCount 0 and positions null.
        return new InstreamAdPlacerImpl(context, null, adSpotId, 0, null);
    }

    /**
     * CursorAdapterやArrayAdapterを使わないListViewに広告を入れる場合はこちらのファクトリメソッド
     *
     * @param context アプリのContext
     * @param adSpotId 広告枠ID
     * @param adCount 広告の数
     * @param positions 広告の挿入位置
     * @return 広告の配置を扱うインスタンス
     */
    public static ADVSInstreamAdPlacer createInstreamAdPlacer(Context context, String adSpotId,
            int adCount, List<Integer> positions) {
        return new InstreamAdPlacerImpl(context, null, adSpotId,
                adCount, positions);
    }

    /**
     * ログを出力しない場合、trueを渡します。 リリースするアプリは、ぜひログを止めてください。
     *
     * @param muteLogOutput ログを出力しない場合は、trueを渡す
     */
    public static void setMuteLogOutput(Boolean muteLogOutput) {
        // The value is stored as given, so a null argument is kept and muteLogOutput() returns it
        // as null.
        AppDavis.muteLogOutput = muteLogOutput;
    }

    /**
     * 媒体ID取得。
     * @return 媒体ID MediaID
     */
    public static String getMediaId() {
        return mediaId;
    }

    /**
     * Until a config has loaded, callers get AppConfInfoModel.DEFAULT rather than null.
     */
    public static AppConfInfoModel getAppConfInfo() {
        if (appConfInfo == null) {
            return AppConfInfoModel.DEFAULT;
        }
        return appConfInfo;
    }

    public static Boolean muteLogOutput() {
        return muteLogOutput;
    }

    /**
     * Background half of init(). It stores the advertising ID and a fresh random UUID, then
     * retries the appconf request until it succeeds or the task is cancelled. Finally it publishes
     * the outcome in ADVSInitStatus.
     */
    private static class AdvertisingIdTask extends BaseAsyncTask<Void, Void, Void> {

        private static final long FIRST_CONNECT_INTERVAL = 3 * 1000L; // 3 sec
        private static final long MAX_CONNECT_INTERVAL = 60 * 1000L;  // 60 sec

        private Context mContext;

        public AdvertisingIdTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String advertisingId = getAdvertisingId();
            UserSetting.setAdvertisingId(mContext, advertisingId);
            UserSetting.setUUId(mContext, UUID.randomUUID().toString());
            loadAppConf();
            return null;
        }

        /**
         * Every caught Play Services failure yields an empty string, and so does a null ID.
         * setAdvertisingId therefore always receives a non-null value, and init goes on to load
         * the appconf.
         */
        private String getAdvertisingId() {
            try {
                AdvertisingIdClient.Info adInfo =
                        AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                String result = adInfo.getId();
                return (result == null) ? "" : result;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }
            return "";
        }

        private void loadAppConf() {
            AppConfInfoModel appConf = null;
            // connectTime starts at now, so the first request goes out immediately.
            long connectTime = System.currentTimeMillis();
            long connectInterval = FIRST_CONNECT_INTERVAL;
            // retry with an exponentially growing interval until the appconf is loaded or the task is cancelled
            while (appConf == null && !isCancelled()) {
                // Waiting in 100 ms steps rather than one long sleep lets a cancel from a later
                // init() end the loop soon.
                if (connectTime > System.currentTimeMillis()) {
                    CustomLogger.d("AppConfTask waits until getting appconf");
                    sleep(100);
                    continue;
                }
                try {
                    HttpRequest request = new HttpRequest();
                    String json = request.appconfRequest(mContext);
                    appConf = AppConfInfoModel.parseJson(json);
                    // ADVSInitException keeps the most recent failure while retries continue, and
                    // is cleared once a request succeeds.
                    ADVSInitException = null;
                } catch (HttpRequestException e) {
                    ADVSInitException = e;
                } catch (JSONException e) {
                    ADVSInitException = e;
                }
                // The next attempt is timed from the end of this one. The gaps run 3, 6, 12, 24
                // and 48 s, then stay at 60 s. A parse that returns null keeps appConf null, so it
                // is retried like a failure.
                connectTime = System.currentTimeMillis() + connectInterval;
                connectInterval = Math.min(connectInterval * 2, MAX_CONNECT_INTERVAL);
            }
            // This is reached on success or on cancellation. Only a later init() cancels, and
            // that init's own task publishes the outcome, so a cancelled load leaves it alone.
            // Holding init()'s lock keeps a cancel from coming between the check and the writes.
            synchronized (AppDavis.class) {
                if (isCancelled()) {
                    return;
                }
                appConfInfo = appConf;
                ADVSInitStatus = (appConf != null) ?
                        ADVSInitStatusType.ADVSInitStatusTypeDone : ADVSInitStatusType.ADVSInitStatusTypeError;
                advertisingIdTask = null;
            }
        }

        /**
         * An interrupt only shortens this wait, because the loop re-checks both the time and
         * cancellation.
         */
        private void sleep(long msec) {
            try {
                Thread.sleep(msec);
            } catch (InterruptedException e) {
                // expected exception. ignored.
            }
        }

    }

    private static String mediaId;
    private static AppConfInfoModel appConfInfo;
    private static AdvertisingIdTask advertisingIdTask = null;
    private static Boolean muteLogOutput = false;

}
