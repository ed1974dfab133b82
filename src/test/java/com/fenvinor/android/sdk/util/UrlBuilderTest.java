/*
 * Exercises each public UrlBuilder method under Robolectric and compares the full returned string,
 * including parameter order and encoding, with an expectation built by concatenation. setup boots
 * a test activity and turns off the DEV flag in RequestUrlConstants. It then replaces the static
 * Google advertising-ID lookup with a PowerMock stub and initialises AppDavis with media id 2.
 * Finally it drains UI-thread tasks so that asynchronous start-up work has run before any test.
 * The common tail of every expectation therefore relies on these settings: Build values forced to
 * unknown, media_id=2, and a test locale that yields ja and JP.
 */
package com.fenvinor.android.sdk.util;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.MainActivity;
import com.fenvinor.android.sdk.constants.RequestUrlConstants;
import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;
import com.fenvinor.android.sdk.model.WallInfoModelImpl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PowerMockIgnore;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.rule.PowerMockRule;
import org.powermock.reflect.Whitebox;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test {@link com.fenvinor.android.sdk.util.UrlBuilder}
 * Robolectricにより影響を受けるツールのクラスはPowerMockで対応する。
 */
@RunWith(RobolectricTestRunner.class)
@PrepareForTest({RequestUrlConstants.class, AdvertisingIdClient.class})
@PowerMockIgnore({"org.robolectric.*", "android.*"})
public class UrlBuilderTest {
    // Created in setup and passed as the Context to every UrlBuilder call, to AppDavis.init and to
    // the advertising-ID stub.
    private MainActivity mActivity;
    // These fixture values are plain alphanumerics, so the URL encoding leaves them unchanged and
    // the tests can concatenate them into expectations directly.
    private String ad_id = "100";
    private String advertiser_id = "abc";
    private String dat = "def";
    private String url_scheme = "testapp:";
    // This value is already percent-encoded and contains a raw &session_id=..., so the click test
    // checks that the builder encodes the whole value again rather than letting the ampersand
    // start a new parameter.
    private String redirect_url = "https%3A%2F%2Fitunes.apple.com%2Fjp%2Fapp%2Fsample-app%2Fid123456789%3Fmt%3D8%26uo%3D4&session_id=abcdefg1234567";
    private String session_id = "ghi";
    private String conv_type = "0";

    // PowerMockRule is used instead of the PowerMock runner because the class already runs under
    // RobolectricTestRunner. Together with @PrepareForTest, it lets the static AdvertisingIdClient
    // call be stubbed and the RequestUrlConstants DEV field be overwritten.
    @Rule
    public PowerMockRule rule = new PowerMockRule();

    @Before
    public void setup() {
        // ログ出力の設定
        ShadowLog.stream = System.out;
        // Fixing the release and model keeps the expected os_version=unknown and device=unknown
        // independent of Robolectric's defaults.
        ShadowBuild.setVersionRelease("unknown");
        ShadowBuild.setModel("unknown");

        // テスト用アプリの起動
        mActivity = Robolectric.buildActivity(MainActivity.class).create().get();

        // 開発環境用のURLを使わないようにする
        Whitebox.setInternalState(RequestUrlConstants.class, "DEV", false);
        // Google Advertising IDの取得処理をモックする
        doReturnMockWhenGetAdvertisingIdInfo();
        // The stub is installed before this call so that any advertising-ID lookup during
        // initialisation uses it; the "2" passed here is the media_id=2 expected in every URL.
        AppDavis.init(mActivity, "2");
        // Waits 100 ms and then runs the queued UI-thread tasks, giving background initialisation
        // time to post its results before the tests read the settings.
        runAndWaitThreadTasks();
    }

    @After
    public void teardown() {
    }

    @Test
    public void testAdWallUrl() {
        // ad_type comes first because adWallUrl appends it before calling appendCommonParameters;
        // the common block follows in that method's order.
        String expected = "http://ad.adsdk.example/ad";
        expected += "?ad_type=0";                       // 広告タイプ
        // The expected audience ID is written in its percent-encoded form, because the builder
        // encodes every value it appends.
        expected += "&audience_id=MQ%3D%3D%0A";         // オーディエンスID
        expected += "&audience_id_type=0";              // オーディエンスIDタイプ
        expected += "&media_id=2";                      // メディアID
        expected += "&os=Android";                      // OS
        expected += "&os_version=unknown";              // OSバージョン
        expected += "&device=unknown";                  // デバイス名
        expected += "&language=ja";                     // 言語
        expected += "&country=JP";                      // 国
        expected += "&sdk_version=1.0.9";               // SDK のバージョン
        Assert.assertThat(UrlBuilder.adWallUrl(mActivity), CoreMatchers.is(expected));
    }

    @Test
    public void testAdIconUrl() {
        int number = 10;
        int sequence = 1;
        String expected = "http://ad.adsdk.example/ad";
        expected += "?ad_type=2";                       // 広告タイプ
        // Listed before number to match the append order in adIconUrl, not the order of that
        // method's parameters.
        expected += "&sequence=" + sequence;            // 広告位置
        expected += "&number=" + number;                // 最大表示数
        expected += "&audience_id=MQ%3D%3D%0A";         // オーディエンスID
        expected += "&audience_id_type=0";              // オーディエンスIDタイプ
        expected += "&media_id=2";                      // メディアID
        expected += "&os=Android";                      // OS
        expected += "&os_version=unknown";              // OSバージョン
        expected += "&device=unknown";                  // デバイス名
        expected += "&language=ja";                     // 言語
        expected += "&country=JP";                      // 国
        expected += "&sdk_version=1.0.9";               // SDK のバージョン
        Assert.assertThat(UrlBuilder.adIconUrl(mActivity, number, sequence), CoreMatchers.is(expected));
    }

    @Test
    public void testAdInstreamUrl() throws UnsupportedEncodingException {
        String adspot_id = "NDcwOjE";
        int number = 10;
        int sequence = 1;
        List<Integer> positions = new ArrayList<>();
        positions.add(3);
        positions.add(6);
        String expected = "http://ad.adsdk.example/ad";
        expected += "?ad_type=5";                                       // 広告タイプ
        expected += "&adspot_id=" + adspot_id;                          // パッケージID
        expected += "&sequence=" + sequence;                            // 広告位置
        expected += "&number=" + number;                                // 最大表示数
        // URLEncoder turns the joined "3,6" into 3%2C6, the same encoding Uri.Builder gives the
        // comma.
        expected += "&positions=" + URLEncoder.encode("3,6", "UTF-8");  // 位置
        expected += "&audience_id=MQ%3D%3D%0A";                         // オーディエンスID
        expected += "&audience_id_type=0";                              // オーディエンスIDタイプ
        expected += "&media_id=2";                                      // メディアID
        expected += "&os=Android";                                      // OS
        expected += "&os_version=unknown";                              // OSバージョン
        expected += "&device=unknown";                                  // デバイス名
        expected += "&language=ja";                                     // 言語
        expected += "&country=JP";                                      // 国
        expected += "&sdk_version=1.0.9";                               // SDK のバージョン
        Assert.assertThat(UrlBuilder.adInstreamUrl(mActivity, adspot_id, number, positions, sequence), CoreMatchers.is(expected));
    }

    @Test
    public void testAppImpUrl() {
        String expected = "http://appimp.adsdk.example/appimp";
        expected += "?audience_id=MQ%3D%3D%0A";             // オーディエンスID
        expected += "&audience_id_type=0";                  // オーディエンスIDタイプ
        expected += "&media_id=2";                          // メディアID
        expected += "&os=Android";                          // OS
        expected += "&os_version=unknown";                  // OSバージョン
        expected += "&device=unknown";                      // デバイス名
        expected += "&language=ja";                         // 言語
        expected += "&country=JP";                          // 国
        expected += "&sdk_version=1.0.9";                   // SDK のバージョン
        Assert.assertThat(UrlBuilder.appImpUrl(mActivity), CoreMatchers.is(expected));
    }

    @Test
    public void testImpUrl() {
        // impUrl appends ad_id, dat and session_id in that order, ahead of the common fields.
        ADVSClickURLInfoModel infoModel = fixtureADVSClickURLInfoModel();
        String expected = "http://imp.adsdk.example/imp";
        expected += "?ad_id=" + infoModel.ad_id();                  // 広告ID
        expected += "&dat=" + infoModel.dat();                      // dat
        expected += "&session_id=" + infoModel.session_id();        // セッションID
        expected += "&audience_id=MQ%3D%3D%0A";             // オーディエンスID
        expected += "&audience_id_type=0";                  // オーディエンスIDタイプ
        expected += "&media_id=2";                          // メディアID
        expected += "&os=Android";                          // OS
        expected += "&os_version=unknown";                  // OSバージョン
        expected += "&device=unknown";                      // デバイス名
        expected += "&language=ja";                         // 言語
        expected += "&country=JP";                          // 国
        expected += "&sdk_version=1.0.9";                   // SDK のバージョン
        Assert.assertThat(UrlBuilder.impUrl(mActivity, infoModel), CoreMatchers.is(expected));
    }

    @Test
    public void testClickUrl() throws UnsupportedEncodingException {
        ADVSClickURLInfoModel infoModel = fixtureADVSClickURLInfoModel();
        String expected = "http://click.adsdk.example/click";
        expected += "?ad_id=" + infoModel.ad_id();                                          // 広告ID
        expected += "&dat=" + infoModel.dat();                                              // dat
        // URLEncoder and the builder agree here only because the value has no spaces, which they
        // encode differently (+ versus %20); for example %3A becomes %253A and & becomes %26.
        expected += "&redirect_url=" + URLEncoder.encode(infoModel.redirect_url(), "UTF-8"); // リダイレクトURL
        expected += "&session_id=" + infoModel.session_id();                                // セッションID
        // The fixture never sets a mode, so beacon is the value the model is expected to report
        // when none is set.
        expected += "&mode=beacon";                                                 // mode
        expected += "&audience_id=MQ%3D%3D%0A";                                     // オーディエンスID
        expected += "&audience_id_type=0";                                          // オーディエンスタイプ
        expected += "&media_id=2";                                                  // メディアID
        expected += "&os=Android";                                                  // OS
        expected += "&os_version=unknown";                                          // OSバージョン
        expected += "&device=unknown";                                              // デバイス名
        expected += "&language=ja";                                                 // 言語
        expected += "&country=JP";                                                  // 国
        expected += "&sdk_version=1.0.9";                                           // SDK のバージョン
        Assert.assertThat(UrlBuilder.clickUrl(mActivity, infoModel), CoreMatchers.is(expected));
    }

    @Test
    public void testConvUrl() {
        ADVSClickURLInfoModel infoModel = fixtureADVSClickURLInfoModel();
        String expected = "http://conv.adsdk.example/conv";
        // The conversion URL carries only advertiser_id and session_id from the model; ad_id, dat
        // and redirect_url are not part of it.
        expected += "?advertiser_id=" + infoModel.advertiser_id();  // advertiser_id
        expected += "&session_id=" + infoModel.session_id();        // セッションID
        expected += "&audience_id=MQ%3D%3D%0A";             // オーディエンスID
        expected += "&audience_id_type=0";                  // オーディエンスIDタイプ
        expected += "&media_id=2";                          // メディアID
        expected += "&os=Android";                          // OS
        expected += "&os_version=unknown";                  // OSバージョン
        expected += "&device=unknown";                      // デバイス名
        expected += "&language=ja";                         // 言語
        expected += "&country=JP";                          // 国
        expected += "&sdk_version=1.0.9";                   // SDK のバージョン
        Assert.assertThat(UrlBuilder.convUrl(mActivity, infoModel), CoreMatchers.is(expected));
    }

    @Test
    public void testAppConfUrl() {
        String expected = "http://appconf.adsdk.example/appconf";
        expected += "?audience_id=MQ%3D%3D%0A";             // オーディエンスID
        expected += "&audience_id_type=0";                  // オーディエンスIDタイプ
        expected += "&media_id=2";                          // メディアID
        expected += "&os=Android";                          // OS
        expected += "&os_version=unknown";                  // OSバージョン
        expected += "&device=unknown";                      // デバイス名
        expected += "&language=ja";                         // 言語
        expected += "&country=JP";                          // 国
        expected += "&sdk_version=1.0.9";                   // SDK のバージョン
        String actual = UrlBuilder.appconfUrl(mActivity);
        // Prints the built URL to standard output, so it can be compared by eye with the
        // expectation when the assertion fails.
        System.out.println(actual);
        Assert.assertThat(actual, CoreMatchers.is(expected));
    }

    // 少し待機してからUIスレッドのタスクを実行する
    private void runAndWaitThreadTasks() {
        // An interrupted sleep is only printed; the UI tasks are still run afterwards.
        try { Thread.sleep(100); } catch (InterruptedException e) {e.printStackTrace();}
        ShadowLooper.runUiThreadTasks();
    }

    // Google Advertising IDの取得結果をモックに差し替える
    private void doReturnMockWhenGetAdvertisingIdInfo() {
        AdvertisingIdClient.Info mockInfo = new AdvertisingIdClient.Info("1", false);
        // After mockStatic, static calls on AdvertisingIdClient go to a mock; only
        // getAdvertisingIdInfo for this activity is stubbed, returning the ID "1" with
        // limit-ad-tracking off.
        PowerMockito.mockStatic(AdvertisingIdClient.class);
        try {
            // getAdvertisingIdInfo declares checked exceptions, so the stubbing call must catch
            // them; if one were thrown it would only be printed, leaving the stub unset instead of
            // failing setup.
            Mockito.when(AdvertisingIdClient.getAdvertisingIdInfo(mActivity))
                    .thenReturn(mockInfo);
        } catch (IllegalStateException | GooglePlayServicesRepairableException | IOException | GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    // Each test gets a fresh WallInfoModelImpl built from the fields above, so no test can change
    // another's model.
    private ADVSClickURLInfoModel fixtureADVSClickURLInfoModel() {
        ADVSClickURLInfoModel infoModel = new WallInfoModelImpl();
        infoModel.setAdId(ad_id);
        infoModel.setAdvertiserId(advertiser_id);
        infoModel.setDat(dat);
        infoModel.setUrlScheme(url_scheme);
        infoModel.setConvType(conv_type);
        infoModel.setRedirectUrl(redirect_url);
        infoModel.setSessionId(session_id);
        return infoModel;
    }

}
