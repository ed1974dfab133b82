/*
 * Shows the ad wall full screen in a WebView and turns the page's own URLs into actions. onCreate
 * loads the wall URL from UrlBuilder, and one WebViewClient watches both navigation and finished
 * loads: links with the appdavis-wall scheme either close the screen or hand a click to
 * AppInstallationMonitor, and when the ad request page finishes loading, the stored audience data
 * and device details are pushed into the page through a storeSdkInfo JavaScript call. Three empty
 * protected hooks mark presentation and dismissal, so a subclass passed to the loader can react to
 * them.
 */
package com.fenvinor.android.sdk.wall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.constants.CommonParameterConstants;
import com.fenvinor.android.sdk.constants.RequestParameterConstants;
import com.fenvinor.android.sdk.constants.RequestUrlConstants;
import com.fenvinor.android.sdk.model.WallInfoModelImpl;
import com.fenvinor.android.sdk.util.AppInstallationMonitor;
import com.fenvinor.android.sdk.util.DeviceInfo;
import com.fenvinor.android.sdk.util.UrlBuilder;
import com.fenvinor.android.sdk.util.UserSetting;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class WallAdActivity
 * @brief ウォール型広告表示アクティビティ.
 */
public class WallAdActivity extends Activity {

    /**
     * Created in onCreate and destroyed in onDetachedFromWindow; onPageFinished also uses it to
     * run the injected script.
     */
    private WebView webView = null;


    /**
     * The title feature request below must come before setContentView, as Android requires for
     * window features; the WebView becomes the whole content view only at the end.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 全画面にする
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // タイトルを非表示にする
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // webviewの生成
        webView = new WebView(this);

        // viewの設定
        webView.setVisibility(View.VISIBLE);

        // js有効
        webView.getSettings().setJavaScriptEnabled(true);

        // web要素のコールバック
        webView.setWebViewClient(webViewClient);

        // 広告ウォール画面URLの読み込み
        webView.loadUrl(UrlBuilder.adWallUrl(this));

        // js
        webView.setWebChromeClient(new WebChromeClient());

        // webviewのセット
        setContentView(webView);

    }

    /**
     * Assigned during construction, so it already exists when onCreate hands it to the WebView.
     */
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Uri uri = Uri.parse(url);
            // Any scheme other than appdavis-wall returns false, so the WebView loads the URL
            // itself.
            if(!uri.getScheme().equals("appdavis-wall")) {
                return false;
            }

            if (uri.getAuthority().equals("close")) {
                finish();
                return true;
            } else if (uri.getAuthority().equals("click")) {

                AppInstallationMonitor appInstallationMonitor = AppInstallationMonitor.getInstance();

                // The click URL is parsed into a wall info model, and the monitor's answer becomes
                // the return value, so true stops the WebView from following the link.
                WallInfoModelImpl wallInfoModel = WallInfoModelImpl.parseUrl(uri);
                return appInstallationMonitor.addMonitorAppClickInfo(getApplicationContext(), wallInfoModel);
            }
            // An appdavis-wall URL with any other authority returns false and is left to the
            // WebView.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            Uri uri = Uri.parse(url);
            String fullUrl = uri.getScheme() + "://" + uri.getAuthority() + uri.getPath();

            if(fullUrl.equals(RequestUrlConstants.ADVSRequestUrlGettingAd().toString())) {
                String audienceId = UserSetting.audienceId(WallAdActivity.this);
                String audienceType = UserSetting.audienceType(WallAdActivity.this);

                // Runs storeSdkInfo(...) in the loaded page with the audience id and type read
                // from UserSetting.
                webView.loadUrl("javascript:"+stringForEvaluatingJavaScriptFromString(audienceId, audienceType));
            }

            // Fires after every finished page, not only the ad request page.
            didPresentWallAd();
        }
    };

    @Override
    protected void onPause() {
        // isFinishing is true only once finish has been called, so willDismissWallAd is skipped
        // when the screen is merely sent to the background.
        if (isFinishing()) {
            willDismissWallAd();
        }
        super.onPause();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (webView != null) {
            // The WebView is released here, before the didDismissWallAd hook runs.
            webView.destroy();
        }
        didDismissWallAd();
    }


    /**
     * 独自js呼び出しのためのメソッド作成
     * 
     * @param String audienceId
     * @param String audienceType
     * @return String 
     */
    private String stringForEvaluatingJavaScriptFromString(String audienceId, String audienceType) {
        // Both values are needed; if either is null or empty no script is built and null comes
        // back.
        if (TextUtils.isEmpty(audienceId) || TextUtils.isEmpty(audienceType)) {
            return null;
        }
        JSONObject item = new JSONObject();
        try {
            item.put(CommonParameterConstants.AUDIENCE_ID, audienceId);
            item.put(CommonParameterConstants.AUDIENCE_TYPE, audienceType);
            item.put(CommonParameterConstants.MEDIA_ID, AppDavis.getMediaId());
            item.put(CommonParameterConstants.OS, DeviceInfo.osName());
            item.put(CommonParameterConstants.OS_VERSION, DeviceInfo.osVersion());
            item.put(CommonParameterConstants.DEVICE, DeviceInfo.deviceName());
            item.put(CommonParameterConstants.LANGUAGE, DeviceInfo.language());
            item.put(CommonParameterConstants.COUNTRY, DeviceInfo.country());
            item.put(CommonParameterConstants.SDK_VERSION, CommonParameterConstants.SDK_VERSION_CODE);
            item.put(RequestParameterConstants.SESSION_ID, "");
        } catch (JSONException e){
            // A put failure is only logged; the call is still formatted with whatever entries were
            // added before it.
            e.printStackTrace();
        }
        // The whole JSON object becomes the single argument of storeSdkInfo, ending with a
        // semicolon.
        return String.format("storeSdkInfo(%s);", item.toString());
    }

    /**
     * Called after a page of the WallAd has finished loading.
     */
    protected void didPresentWallAd() {}

    /**
     * Called when the WallAd will be dismissed
     */
    protected void willDismissWallAd() {}

    /**
     * Called when the WallAd has been dismissed
     */
    protected void didDismissWallAd() {}

}
