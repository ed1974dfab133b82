/*
 * Drives AppDavis.init through Robolectric with PowerMock stubbing of the advertising-ID lookup
 * and of DefaultHttpClient, so the background appconf load gets a canned JSON reply or a connect
 * timeout. Each test first stubs the collaborators it needs, then calls init, then sleeps and
 * drains the UI looper before checking the static AppDavis status fields. AppDavis keeps its state
 * in statics, so every test relies on init cancelling any earlier task and resetting the status to
 * Start.
 */
package com.fenvinor.android.sdk;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.junit.Assert.assertThat;
import static org.mockito.Matchers.any;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.fenvinor.android.sdk.http.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PowerMockIgnore;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.rule.PowerMockRule;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.android.controller.ActivityController;

/**
 * The PowerMock rule lets static and constructor stubbing work under the Robolectric runner, and
 * the ignored packages stay with the Robolectric loader so Android and org.json classes are not
 * loaded twice.
 */
@RunWith(RobolectricTestRunner.class)
@PrepareForTest({AdvertisingIdClient.class, DefaultHttpClient.class, HttpRequest.class})
@PowerMockIgnore({"org.robolectric.*", "android.*", "org.json.*"})
public class AppDavisTest {
    private MainActivity mActivity;


    @Rule
    public PowerMockRule rule = new PowerMockRule();

    // Canned appconf body returned with status 200; every value is sent as a string under the
    // single "appconf" key.
    private static final String APPCONF_RESPONSE
            = "{\"appconf\":" +
            "{\"iconad_max_num\":\"6\"," +
            "\"iconad_refresh_min\":\"30\"," +
            "\"iconad_img_width\":\"65\"," +
            "\"iconad_text_bg_alpha\":\"0.0\"," +
            "\"iconad_text_visible\":\"1\"," +
            "\"wallad_loading_url\":\"<html></html>\"," +
            "\"iconad_refresh_default\":\"30\"," +
            "\"is_valid_media_id\":\"YES\"," +
            "\"iconad_width\":\"97.5\"," +
            "\"iconad_height\":\"97.5\"," +
            "\"appconf_retry_interval\":\"3.0\"," +
            "\"iconad_refresh_max\":\"120\"," +
            "\"iconad_text_height\":\"16.9\"," +
            "\"wallad_refresh\":\"60.0\"," +
            "\"iconad_text_bg_color\":\"ffffff\"," +
            "\"iconad_imp_height\":\"65\"," +
            "\"iconad_text_alpha\":\"1.0\"," +
            "\"iconad_text_font_size\":\"10.4\"," +
            "\"iconad_text_padding\":\"5.0\"," +
            "\"iconad_text_color\":\"000000\"," +
            "\"iconad_text_font_ajust_width\":\"1\"," +
            "\"http_timeout\":\"60.0\"," +
            "\"iconad_text_width\":\"65\"}}";

    // Pausing both schedulers makes Robolectric queue posted work instead of running it inline, so
    // init returns while the load is still pending.
    @Before
    public void setup() {

        Robolectric.getBackgroundThreadScheduler().pause();
        Robolectric.getForegroundThreadScheduler().pause();
        ActivityController ac = Robolectric.buildActivity(MainActivity.class).create();
        mActivity = (MainActivity) ac.get();
    }

    // Checks only the synchronous part of init: status Start, a cleared exception and the stored
    // media ID, all before any background work runs.
    @Test
    public void testInit() {
        AppDavis.init(mActivity, "2");
        assertThat(AppDavis.ADVSInitStatus, is(AppDavis.ADVSInitStatusType.ADVSInitStatusTypeStart));
        assertThat(AppDavis.ADVSInitException, nullValue());
        assertThat(AppDavis.getMediaId(), is("2"));
        runAndWaitThreadTasks();
    }

    // Despite the name, the stub returns an Info with a null ID, which getAdvertisingId turns into
    // "", and the appconf request succeeds. The first request is sent at once because connectTime
    // equals the start time, so a 500 ms wait leaves room for the single successful attempt.
    @Test
    public void testWithGooglePlayServicesNotAvailableException() {
        doNullReturnMockWhenGetAdvertisingIdInfo();
        doReturnMockWhenHttpClientExecute();

        AppDavis.init(mActivity, "2");
        runAndWaitThreadTasks(500);

        assertThat(AppDavis.ADVSInitStatus, is(AppDavis.ADVSInitStatusType.ADVSInitStatusTypeDone));
        assertThat(AppDavis.ADVSInitException, nullValue());
    }

    // Every request throws, so the load keeps retrying at 3 s, 6 s, 12 s and so on up to 60 s; the
    // test asserts nothing and the status is only replaced when a later init cancels the task.
    @Test
    public void testWhenHttpRequestExceptionOccured() {
        doReturnMockWhenGetAdvertisingIdInfo();
        doThrowWhenHttpClientExecute();

        AppDavis.init(mActivity, "2");
        runAndWaitThreadTasks();
    }

    // Same path as the null-ID case but with ID "1"; a parsed config must leave status Done and no
    // exception.
    @Test
    public void testOnPostExecute() {
        doReturnMockWhenGetAdvertisingIdInfo();
        doReturnMockWhenHttpClientExecute();

        AppDavis.init(mActivity, "2");
        runAndWaitThreadTasks(500);

        assertThat(AppDavis.ADVSInitStatus, is(AppDavis.ADVSInitStatusType.ADVSInitStatusTypeDone));
        assertThat(AppDavis.ADVSInitException, nullValue());
    }

    private void runAndWaitThreadTasks() {
        runAndWaitThreadTasks(100);
    }

    // The sleep gives the background load time to finish, and runUiThreadTasks then runs whatever
    // it posted to the main looper.
    private void runAndWaitThreadTasks(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ShadowLooper.runUiThreadTasks();
    }

    // Info(null, false) exercises the null-to-empty branch in getAdvertisingId.
    private void doNullReturnMockWhenGetAdvertisingIdInfo() {
        AdvertisingIdClient.Info mockInfo
                = new AdvertisingIdClient.Info(null, false);

        PowerMockito.mockStatic(AdvertisingIdClient.class);
        try {
            // The try-catch exists only because the stubbed call declares checked exceptions;
            // nothing is thrown while recording.
            Mockito.when(AdvertisingIdClient.getAdvertisingIdInfo(mActivity)).thenReturn(mockInfo);
        } catch (IllegalStateException | GooglePlayServicesRepairableException | IOException | GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    private void doReturnMockWhenGetAdvertisingIdInfo() {
        AdvertisingIdClient.Info mockInfo
                = new AdvertisingIdClient.Info("1", false);

        PowerMockito.mockStatic(AdvertisingIdClient.class);
        try {
            Mockito.when(AdvertisingIdClient.getAdvertisingIdInfo(mActivity)).thenReturn(mockInfo);
        } catch (IllegalStateException | GooglePlayServicesRepairableException | IOException | GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    private void doThrowWhenHttpClientExecute() {
        PowerMockito.mockStatic(DefaultHttpClient.class);
        DefaultHttpClient defaultHttpClientMocked = PowerMockito.mock(DefaultHttpClient.class);
        try {
            // ConnectTimeoutException is an IOException, so execute fails the way a real
            // unreachable server would.
            Mockito.when(defaultHttpClientMocked.execute(any(HttpGet.class))).thenThrow(new ConnectTimeoutException(""));
            // Any no-argument construction of DefaultHttpClient inside a prepared class, such as
            // HttpRequest, now yields this mock.
            PowerMockito.whenNew(DefaultHttpClient.class).withNoArguments().thenReturn(defaultHttpClientMocked);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doReturnMockWhenHttpClientExecute() {
        ByteArrayInputStream sbis = null;
        try {
            sbis  = new ByteArrayInputStream(APPCONF_RESPONSE.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The entity hands back the stream holding APPCONF_RESPONSE encoded as UTF-8.
        HttpEntity mockHttpEntity = PowerMockito.mock(HttpEntity.class);
        try {
            Mockito.when(mockHttpEntity.getContent()).thenReturn(sbis);
        } catch (IllegalStateException | IOException e1) {
            e1.printStackTrace();
        }

        StatusLine mockStatusLine = PowerMockito.mock(StatusLine.class);
        // Status 200 makes the response look successful, so its body is read.
        Mockito.when(mockStatusLine.getStatusCode()).thenReturn(200);

        HttpResponse mockResponse = PowerMockito.mock(HttpResponse.class);
        Mockito.when(mockResponse.getStatusLine()).thenReturn(mockStatusLine);
        Mockito.when(mockResponse.getEntity()).thenReturn(mockHttpEntity);

        PowerMockito.mockStatic(DefaultHttpClient.class);
        DefaultHttpClient defaultHttpClientMocked = PowerMockito.mock(DefaultHttpClient.class);
        try {
            Mockito.when(defaultHttpClientMocked.execute(any(HttpGet.class))).thenReturn(mockResponse);
            PowerMockito.whenNew(DefaultHttpClient.class).withNoArguments().thenReturn(defaultHttpClientMocked);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
