/*
 * Tests that AppInstallationReceiver sends a conversion request only when an installed package's
 * data matches a click info stored in the AppInstallationMonitor singleton. setup installs a
 * PowerMock stub so every new DefaultHttpClient is a mock whose execute returns null, and the
 * tests count calls on that mock. Each test sets state on the monitor or on AppDavis, calls
 * onReceive with a package-added intent, drains queued main-thread work, then checks request
 * counts or captured log output. Log output goes to a stream that testMuteLogOutput swaps for an
 * in-memory buffer.
 */
package com.fenvinor.android.sdk.util;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.powermock.api.mockito.PowerMockito.mock;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.http.HttpRequest;
import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;
import com.fenvinor.android.sdk.model.WallInfoModelImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.http.client.methods.HttpGet;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * PrepareForTest lets PowerMock intercept "new DefaultHttpClient()" inside HttpRequest, and
 * PowerMockIgnore keeps Robolectric and android classes out of PowerMock's class loader.
 */
@RunWith(RobolectricTestRunner.class)
@PrepareForTest({DefaultHttpClient.class, HttpRequest.class})
@PowerMockIgnore({"org.robolectric.*","android.*"})
public class AppInstallationReceiverTest {

    private Context mContext;
	private AppInstallationReceiver mAppInstallationReceiver;
	private Intent mIntent;
	private DefaultHttpClient mMockDefaultHttpClient;

	// fixture data
	private String ad_id = "100";
	private String advertiser_id = "abc";
	private String dat = "def";
	// Parsed as scheme "urlscheme" with scheme-specific part "testapp:", which equals the
	// fixture's stored url_scheme.
	private String url_scheme = "urlscheme:testapp:";
	private String redirect_url = "https%3A%2F%2Fitunes.apple.com%2Fjp%2Fapp%2Fdiaorisuta-by-gree-guri%2Fid465588102%3Fmt%3D8%26uo%3D4&session_id=abcdefg1234567";
	private String session_id = "ghi";
	private String conv_type = "0";// App

	@Rule
	public PowerMockRule rule = new PowerMockRule();
	
	@Before
	public void setup() {
		ShadowLog.stream = System.out;
		// Both schedulers are paused, so posted work runs only when the test drains it.
		Robolectric.getBackgroundThreadScheduler().pause();
		Robolectric.getForegroundThreadScheduler().pause();
		mMockDefaultHttpClient = doReturnNullWhenExecute();
		mAppInstallationReceiver = new AppInstallationReceiver();
		mIntent = new Intent(Intent.ACTION_PACKAGE_ADDED);
		// The receiver reads this data Uri, and its scheme-specific part is what must match a
		// stored click info.
		mIntent.setData(Uri.parse(url_scheme));
		mContext = RuntimeEnvironment.application.getApplicationContext();
	}

	@After
	public void teardown() {
	}

	@Test
	public void testFailOnReceive(){
		// Nothing was added in this test, so the lookup should miss and no request should be sent.
		mAppInstallationReceiver.onReceive(mContext, mIntent);
		try {
			// verify is wrapped because the verified execute call declares IOException; the catch
			// only prints.
			verify(mMockDefaultHttpClient, never()).execute(any(HttpGet.class));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	@Test
	public void testOnReceive() {
		// save to monitor
		AppInstallationMonitor monitor = AppInstallationMonitor.getInstance();
		// The monitor is the shared singleton, and its set is not reset by this class.
		monitor.addMonitorAppClickInfo(mContext, fixtureADVSClickURLInfoModel());
		runAndWaitThreadTasks();
		
		// The add above already made one click request, so the receiver's conversion request
		// brings the count to two.
		mAppInstallationReceiver.onReceive(mContext, mIntent);
		runAndWaitThreadTasks();
		try {
			// One click request from the add and one conversion request from the receiver.
			verify(mMockDefaultHttpClient, times(2)).execute(any(HttpGet.class));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Test
	public void testMuteLogOutput() {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		ShadowLog.stream = new PrintStream(log);
		AppDavis.setMuteLogOutput(true);
		mAppInstallationReceiver.onReceive(mContext, mIntent);
		// With muting on, onReceive writes nothing to the buffer, so its size stays zero.
		assertThat(log.size(), is(0));
		AppDavis.setMuteLogOutput(false);
		// The buffer is not cleared, but it is still empty from the muted call, so any matching
		// text comes only from this unmuted call.
		mAppInstallationReceiver.onReceive(mContext, mIntent);
		assertThat(log.toString().contains("AppDavis: onReceive"), is(true));
	}

	private void runAndWaitThreadTasks() {
		// Waits 100 ms by default, and a slower machine may need longer.
		runAndWaitThreadTasks(100);
	}

	private void runAndWaitThreadTasks(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Runs main-thread work queued during the sleep; it is the step that lets posted work
		// finish before the verify.
		ShadowLooper.runUiThreadTasks();		
	}

	// Every later "new DefaultHttpClient()" returns this mock. Calling it again installs a fresh
	// mock with zero recorded calls.
	private DefaultHttpClient doReturnNullWhenExecute () {
		PowerMockito.mockStatic(DefaultHttpClient.class);
		DefaultHttpClient defaultHttpClientMocked = mock (DefaultHttpClient.class);
		try {
			when (defaultHttpClientMocked.execute(any(HttpGet.class))).thenReturn(null);
			PowerMockito.whenNew(DefaultHttpClient.class).withNoArguments().thenReturn(defaultHttpClientMocked);
		} catch (Exception e) {
			e.printStackTrace();
		} 
			return defaultHttpClientMocked;
	}
	
	private ADVSClickURLInfoModel fixtureADVSClickURLInfoModel () {
		// A new model is built on each call, so a test can change its copy without touching
		// another test's fixture.
		ADVSClickURLInfoModel infoModel = new WallInfoModelImpl();
		infoModel.setAdId(ad_id);
		infoModel.setAdvertiserId(advertiser_id);
		infoModel.setDat(dat);
		// Set literally so it matches the intent's scheme-specific part rather than the url_scheme
		// field.
		infoModel.setUrlScheme("testapp:");// install url_scheme
		infoModel.setConvType(conv_type);
		infoModel.setRedirectUrl(redirect_url);
		infoModel.setSessionId(session_id);
		
		return infoModel;
	}
}
