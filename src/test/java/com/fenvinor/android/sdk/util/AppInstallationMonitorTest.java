/*
 * Robolectric and PowerMock tests for AppInstallationMonitor that drive it through a real activity
 * and check its stored set, its HTTP calls and the activities it launches. Before each test the
 * monitor's private set is swapped for a fresh one. DefaultHttpClient construction is redirected
 * to a mock, so click and conversion requests can be counted without a network. Background tasks
 * get time to finish through a sleep, after which queued UI-thread work is run, and launched
 * intents are read back from the activity's shadow.
 */
package com.fenvinor.android.sdk.util;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.junit.Assert.assertThat;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;
import static org.powermock.api.mockito.PowerMockito.mock;

import android.content.Intent;

import com.fenvinor.android.sdk.MainActivity;
import com.fenvinor.android.sdk.http.HttpRequest;
import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;
import com.fenvinor.android.sdk.model.WallInfoModelImpl;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.reflect.Whitebox;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PowerMockIgnore;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.rule.PowerMockRule;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowIntent;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * HttpRequest and DefaultHttpClient are prepared so PowerMock can intercept the client's
 * constructor, while Robolectric and Android classes are left to Robolectric's loader.
 */
@RunWith(RobolectricTestRunner.class)
@PrepareForTest({DefaultHttpClient.class, HttpRequest.class})
@PowerMockIgnore({"org.robolectric.*","android.*"})
public class AppInstallationMonitorTest {
	private MainActivity mActivity;
	private AppInstallationMonitor mMonitor;
	private DefaultHttpClient mMockDefaultHttpClient;
	// This is the same object the monitor holds until removeAndSendMonitorAppClickInfo replaces
	// its field; after that, only lookups show the monitor's state.
	private Set<ADVSClickURLInfoModel> mMonitorAppClickInfos;

	// fixture data
	private String ad_id = "100";
	private String advertiser_id = "abc";
	private String dat = "def";
	// Used both as the stored url_scheme and as the installed package name passed to
	// monitorAppClickInfo.
	private String url_scheme = "testapp:";
	private String redirect_url = "https%3A%2F%2Fitunes.apple.com%2Fjp%2Fapp%2Fdiaorisuta-by-gree-guri%2Fid465588102%3Fmt%3D8%26uo%3D4&session_id=abcdefg1234567";
	private String session_id = "ghi";
	private String conv_type = "0";// App

	@Rule
	public PowerMockRule rule = new PowerMockRule();
	
	@Before
	public void setup() {
		ShadowLog.stream = System.out;
		mActivity = Robolectric.buildActivity(MainActivity.class).create().get();		
		mMonitor = AppInstallationMonitor.getInstance();
		// Stubbed before any code under test runs, so every DefaultHttpClient created by the
		// prepared classes during the test is this mock.
		mMockDefaultHttpClient = doReturnNullWhenExecute();

		mMonitorAppClickInfos = new HashSet<ADVSClickURLInfoModel>();
		// The monitor is a singleton, so without this, records stored by one test would carry over
		// into the next.
		Whitebox.setInternalState(mMonitor, "monitorAppClickInfos", mMonitorAppClickInfos);
	}

	@After
	public void teardown() {
	}

	@Test
	public void testFailToAddNullClickInfo() throws ClientProtocolException, IOException {
		assertThat(mMonitor.addMonitorAppClickInfo(mActivity, null), is(false));
		
		// for click task
		verify(mMockDefaultHttpClient, never()).execute(any(HttpGet.class));

		verifyNotStartActionViewActivity();
	}

	@Test
	public void testDontAddDuplicateClickInfo() throws Exception {
		assertThat(mMonitor.addMonitorAppClickInfo(mActivity, fixtureADVSClickURLInfoModel()), is(true));
		assertThat(mMonitorAppClickInfos.size(), is(1));
		runAndWaitThreadTasks(1000);
		verify(mMockDefaultHttpClient).execute(any(HttpGet.class));
		verifyStartActionViewActivity();

		// Re-stubbing makes the constructor return a fresh mock, so the next verify counts only
		// the second click request; the size stays 1 because the second fixture replaces the equal
		// first one.
		mMockDefaultHttpClient = doReturnNullWhenExecute();
		assertThat(mMonitor.addMonitorAppClickInfo(mActivity, fixtureADVSClickURLInfoModel()), is(true));
		assertThat(mMonitorAppClickInfos.size(), is(1));
		runAndWaitThreadTasks(300);
		verify(mMockDefaultHttpClient).execute(any(HttpGet.class));
		verifyStartActionViewActivity();
	}

	@Test
	public void testAddMonitorAppClickInfoForConvTypeApp() throws ClientProtocolException, IOException {
		assertThat(mMonitor.addMonitorAppClickInfo(mActivity, fixtureADVSClickURLInfoModel()), is(true));
		runAndWaitThreadTasks();

		// for click task
		verify(mMockDefaultHttpClient).execute(any(HttpGet.class));
		verifyStartActionViewActivity();

		// change click redirect_url for clicked URL schemes not duplicate with previous clicked one
		ADVSClickURLInfoModel tmpModel = fixtureADVSClickURLInfoModel();
		tmpModel.setConvType("0");
		tmpModel.setRedirectUrl("different_redirect_url");

		assertThat(mMonitor.addMonitorAppClickInfo(mActivity, tmpModel), is(true));
		runAndWaitThreadTasks();

		// for both click tasks
		verify(mMockDefaultHttpClient, times(2)).execute(any(HttpGet.class));
		verifyStartActionViewActivity(tmpModel);
	}

	@Test
	public void testAddMonitorAppClickInfoForConvTypeWeb() throws ClientProtocolException, IOException {
		ADVSClickURLInfoModel tmpModel = fixtureADVSClickURLInfoModel();
		tmpModel.setConvType("1");
		tmpModel.setRedirectUrl("different_redirect_url");

		assertThat(mMonitor.addMonitorAppClickInfo(mActivity, tmpModel), is(true));
		runAndWaitThreadTasks();

		// for click & conv task
		verifyZeroInteractions(mMockDefaultHttpClient);
		verifyStartActionViewActivity(tmpModel);
	}

	@Test
	public void testAddMonitorAppClickInfoForConvTypeOther() throws ClientProtocolException, IOException {
		ADVSClickURLInfoModel tmpModel = fixtureADVSClickURLInfoModel();
		tmpModel.setConvType("2");
		tmpModel.setRedirectUrl("different_redirect_url");

		assertThat(mMonitor.addMonitorAppClickInfo(mActivity, tmpModel), is(true));
		runAndWaitThreadTasks();

		// for click & conv task
		verifyZeroInteractions(mMockDefaultHttpClient);
		verifyStartActionViewActivity(tmpModel);
	}

	@Test
	public void testNotFoundMonitorAppClickInfoInEmptyList() {
    	// A lookup on an empty set returns null rather than throwing.
    	assertThat(mMonitor.monitorAppClickInfo(url_scheme), nullValue());		
	}

	@Test
	public void testNotFoundMonitorAppClickInfo() {
		mMonitor.addMonitorAppClickInfo(mActivity, fixtureADVSClickURLInfoModel());
    	// A stored record whose url_scheme differs from the package name is not a match.
    	assertThat(mMonitor.monitorAppClickInfo("not_duplicate_url_scheme"), nullValue());		
	}

	@Test
	public void testMonitorAppClickInfo() {
		mMonitor.addMonitorAppClickInfo(mActivity, fixtureADVSClickURLInfoModel());
    	// Returns the stored record itself, found by its url_scheme.
    	assertThat(mMonitor.monitorAppClickInfo(url_scheme).url_scheme(), is(url_scheme));		
	}

	@Test
	public void testFailToRemoveMonitorAppClickInfo() throws ClientProtocolException, IOException {
		// A null model is ignored: nothing is removed and no conversion request is made.
		mMonitor.removeAndSendMonitorAppClickInfo(mActivity, null);
    	assertThat(mMonitor.monitorAppClickInfo(url_scheme), nullValue());
		verify(mMockDefaultHttpClient, never()).execute(any(HttpGet.class));
	}

	@Test
	public void testRemoveGivenMonitorAppClickInfo() throws ClientProtocolException, IOException {
		mMonitor.addMonitorAppClickInfo(mActivity, fixtureADVSClickURLInfoModel());
		runAndWaitThreadTasks(300);
		
		mMonitor.removeAndSendMonitorAppClickInfo(mActivity, fixtureADVSClickURLInfoModel());
		runAndWaitThreadTasks();
		
    	assertThat(mMonitor.monitorAppClickInfo(url_scheme), nullValue());

    	// One request comes from the click task and one from the conversion task.
    	verify(mMockDefaultHttpClient, times(2)).execute(any(HttpGet.class));
	}
	
	@Test
	public void testRemoveExpiredMonitorAppClickInfo() throws ClientProtocolException, IOException {
		ADVSClickURLInfoModel tmpModel = fixtureADVSClickURLInfoModel();
		tmpModel.setClickTime(System.currentTimeMillis() - -1702967296L - 10);
		// addMonitorAppClickInfo overwrites the click time with the current time, so the shared
		// redirect_url is what decides removal below.
		mMonitor.addMonitorAppClickInfo(mActivity, tmpModel);		
		runAndWaitThreadTasks();
		

		// change install url_scheme not duplicated
		tmpModel.setUrlScheme("not_duplicate_url_scheme");
		// but redirect_url is same, so previous click info is removed
		mMonitor.removeAndSendMonitorAppClickInfo(mActivity, tmpModel);
		runAndWaitThreadTasks();
		
    	assertThat(mMonitor.monitorAppClickInfo(url_scheme), nullValue());

    	// for click & conv task
    	verify(mMockDefaultHttpClient, times(2)).execute(any(HttpGet.class));
	}

	@Test
	public void testKeepOtherMonitorAppClickInfo() {
		ADVSClickURLInfoModel other = fixtureADVSClickURLInfoModel();
		other.setAdvertiserId("other");
		other.setRedirectUrl("other_redirect_url");
		mMonitor.addMonitorAppClickInfo(mActivity, other);
		// The fixture was never stored, but removal still filters by redirect_url; the other
		// record has a different redirect_url and a recent click, so it survives.
		mMonitor.removeAndSendMonitorAppClickInfo(mActivity, fixtureADVSClickURLInfoModel());
		assertThat(mMonitor.monitorAppClickInfo(url_scheme), is(other));
	}

	private void runAndWaitThreadTasks() {
		runAndWaitThreadTasks(100);
	}

	// Sleeps so background HTTP tasks get time to run, then runs the tasks queued on the
	// Robolectric main looper.
	private void runAndWaitThreadTasks(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		ShadowLooper.runUiThreadTasks();		
	}

	// Makes execute on the mock return null and makes the no-argument constructor return that mock
	// in prepared classes; errors while stubbing are only printed.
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
		// Each call builds a new object with identical fields, which testDontAddDuplicateClickInfo
		// relies on to show that an equal record replaces the old one instead of adding to the
		// set.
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

	private void verifyNotStartActionViewActivity() {
		ShadowActivity shadowActivity = Shadows.shadowOf(mActivity);
		// getNextStartedActivity consumes the recorded intent, so each check looks at the next
		// launch in order.
		Intent intent = shadowActivity.getNextStartedActivity();
		assertThat(intent, nullValue());
	}
	
	private void verifyStartActionViewActivity() {
		ShadowActivity shadowActivity = Shadows.shadowOf(mActivity);
		Intent intent = shadowActivity.getNextStartedActivity();
		ShadowIntent shadowIntent = Shadows.shadowOf(intent);
		assertThat(intent.getAction(), is(Intent.ACTION_VIEW));
	}
	
	// Mirrors the two branches of addMonitorAppClickInfo: conv type "0" opens the raw
	// redirect_url, and any other type opens the URL from UrlBuilder.clickUrl.
	private void verifyStartActionViewActivity(ADVSClickURLInfoModel info) {
		ShadowActivity shadowActivity = Shadows.shadowOf(mActivity);
		Intent intent = shadowActivity.getNextStartedActivity();
		ShadowIntent shadowIntent = Shadows.shadowOf(intent);
		assertThat(intent.getAction(), is(Intent.ACTION_VIEW));
		if (info.conv_type().equals("0")) {
			assertThat(intent.getData().toString(), is(info.redirect_url()));
		} else {
			assertThat(intent.getData().toString(), is(UrlBuilder.clickUrl(mActivity, info)));
		}
	}
}
