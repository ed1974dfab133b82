/*
 * Robolectric tests that drive the app impression loader through init failure, HTTP failure and
 * success, using PowerMock to swap out the HTTP client. Setup pauses both Robolectric schedulers,
 * marks init as done in the static AppDavis fields, and attaches a mock listener to a loader from
 * AppDavis.createAppImpLoader. Each test arranges the init state or the client behaviour, calls
 * notifyAppImp, sleeps, then runs pending UI thread tasks so the posted result is delivered. It
 * then checks which listener callback fired.
 */
package com.fenvinor.android.sdk.appimp;

import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.MainActivity;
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
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PowerMockIgnore;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.rule.PowerMockRule;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * HttpRequest is listed for preparation because PowerMock's whenNew only intercepts constructor
 * calls made inside prepared classes; PowerMockIgnore keeps Robolectric, Android and JSON classes
 * on the normal class loader.
 */
@RunWith(RobolectricTestRunner.class)
@PrepareForTest({ADVSAppImpLoadListener.class, DefaultHttpClient.class, HttpRequest.class})
@PowerMockIgnore({"org.robolectric.*", "android.*", "org.json.*"})
public class AppImpLoaderImplTest {
    private MainActivity mActivity;
    private ADVSAppImpLoader mAppImpLoader;
    private ADVSAppImpLoadListener mMockListener;

    // PowerMock is used as a rule because the runner slot is already taken by
    // RobolectricTestRunner.
    @Rule
    public PowerMockRule rule = new PowerMockRule();

    @Before
    public void setup() {
        ShadowLog.stream = System.out;
        // With both schedulers paused, main-looper work waits until the helper calls
        // runUiThreadTasks.
        Robolectric.getBackgroundThreadScheduler().pause();
        Robolectric.getForegroundThreadScheduler().pause();
        mActivity = Robolectric.buildActivity(MainActivity.class).create().get();

        // The AppDavis init fields are static and survive between tests, so each test resets them
        // here; otherwise the error status set by one test would leak into the next.
        AppDavis.ADVSInitStatus = AppDavis.ADVSInitStatusType.ADVSInitStatusTypeDone;
        AppDavis.ADVSInitException = null;
        mMockListener = mockAppImpLoadListener();
        mAppImpLoader = AppDavis.createAppImpLoader(mActivity);
        mAppImpLoader.setOnAppImpLoadListener(mMockListener);
    }

    @After
    public void teardown() {
    }

    @Test
    public void testFailWhenInitializationWasFailed() {
        // An error status with an exception makes the task's loop exit through the init-failure
        // branch, and the message "error" becomes the callback argument.
        AppDavis.ADVSInitStatus = AppDavis.ADVSInitStatusType.ADVSInitStatusTypeError;
        AppDavis.ADVSInitException = new Exception("error");

        mAppImpLoader.notifyAppImp();

        runAndWaitThreadTasks();

        verify(mMockListener, never()).appImpLoaderDidFinishNotifyingApp();
        verify(mMockListener).appImpLoaderDidFailToNotifyingAppError("error");
    }

    @Test
    public void testFailWhenHttpRequestExceptionOccured() {
        // The mocked client throws with an empty message, so the expected "Null Response" text is
        // produced by the request layer rather than taken from this exception.
        doThrowWhenHttpClientExecute();

        mAppImpLoader.notifyAppImp();

        // Waits 300 ms instead of the default 100 before draining UI tasks, which gives the
        // failing request path more time.
        runAndWaitThreadTasks(300);

        verify(mMockListener, never()).appImpLoaderDidFinishNotifyingApp();
        verify(mMockListener).appImpLoaderDidFailToNotifyingAppError("Null Response");
    }

    @Test
    public void testNotifyAppImp() {
        // The client returns a 200 response whose body is a small JSON object.
        doReturnMockWhenHttpClientExecute();

        mAppImpLoader.notifyAppImp();

        runAndWaitThreadTasks();

        verify(mMockListener).appImpLoaderDidFinishNotifyingApp();
        verify(mMockListener, never()).appImpLoaderDidFailToNotifyingAppError(anyString());
    }

    private void runAndWaitThreadTasks() {
        runAndWaitThreadTasks(100);
    }

    // Sleeps on the test thread and ignores interruption, then runs the main-looper tasks where
    // the task's result callback is queued.
    private void runAndWaitThreadTasks(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ShadowLooper.runUiThreadTasks();
    }

    private ADVSAppImpLoadListener mockAppImpLoadListener() {
        ADVSAppImpLoadListener mockAppListener = PowerMockito.mock(ADVSAppImpLoadListener.class);
        // Void methods on the mock are stubbed to do nothing, so calls are only recorded for
        // verify.
        doNothing().when(mockAppListener).appImpLoaderDidFailToNotifyingAppError(anyString());
        doNothing().when(mockAppListener).appImpLoaderDidFinishNotifyingApp();

        return mockAppListener;
    }

    private void doThrowWhenHttpClientExecute() {
        PowerMockito.mockStatic(DefaultHttpClient.class);
        DefaultHttpClient defaultHttpClientMocked = PowerMockito.mock(DefaultHttpClient.class);
        try {
            when(defaultHttpClientMocked.execute(any(HttpGet.class))).thenThrow(new ConnectTimeoutException(""));
            // Every no-argument construction of DefaultHttpClient in a prepared class now yields
            // this mock, whose execute throws.
            PowerMockito.whenNew(DefaultHttpClient.class).withNoArguments().thenReturn(defaultHttpClientMocked);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doReturnMockWhenHttpClientExecute() {
        // If the UTF-8 encoding were unsupported, the stream would stay null and getContent would
        // return null.
        ByteArrayInputStream sbis = null;
        try {
            sbis = new ByteArrayInputStream("{\"responseCode\":200,\"response\":\"EApBAu\"}".getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        HttpEntity mockHttpEntity = mock(HttpEntity.class);
        try {
            when(mockHttpEntity.getContent()).thenReturn(sbis);
        } catch (IllegalStateException | IOException e1) {
            e1.printStackTrace();
        }

        StatusLine mockStatusLine = mock(StatusLine.class);
        when(mockStatusLine.getStatusCode()).thenReturn(200);

        HttpResponse mockResponse = mock(HttpResponse.class);
        when(mockResponse.getStatusLine()).thenReturn(mockStatusLine);
        when(mockResponse.getEntity()).thenReturn(mockHttpEntity);
        PowerMockito.mockStatic(DefaultHttpClient.class);
        DefaultHttpClient defaultHttpClientMocked = PowerMockito.mock(DefaultHttpClient.class);

        try {
            when(defaultHttpClientMocked.execute(any(HttpGet.class))).thenReturn(mockResponse);
            // Same interception as in the failure helper, but here execute returns the stubbed 200
            // response.
            PowerMockito.whenNew(DefaultHttpClient.class).withNoArguments().thenReturn(defaultHttpClientMocked);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
