/*
 * Tests InstreamAdPlacerImpl, the icon ad loader and view, and the in-stream adapter under
 * Robolectric with PowerMock. setup pauses the schedulers, builds an activity, and marks SDK
 * initialization as done. It then creates a placer with a mock listener and a mock view binder.
 * Tests stub DefaultHttpClient construction to return a fixed two-ad JSON or to throw, then start
 * a load. runAndWaitThreadTasks sleeps and then drains the UI thread, which delivers the results.
 * teardown clears the static ImpTaskInfoCache so cached ads do not leak between tests.
 */
package com.fenvinor.android.sdk.instream;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyList;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.MainActivity;
import com.fenvinor.android.sdk.R;
import com.fenvinor.android.sdk.http.HttpRequest;
import com.fenvinor.android.sdk.http.ImpTask;
import com.fenvinor.android.sdk.http.ImpTaskInfoCache;
import com.fenvinor.android.sdk.icon.ADVSIconAdLoadListener;
import com.fenvinor.android.sdk.icon.ADVSIconAdLoader;
import com.fenvinor.android.sdk.icon.ADVSIconAdViewListener;
import com.fenvinor.android.sdk.icon.IconAdView;
import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;
import com.fenvinor.android.sdk.model.ADVSInstreamInfoModel;
import com.fenvinor.android.sdk.model.IconInfoModelImpl;
import com.fenvinor.android.sdk.model.InstreamInfoModelImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PowerMockIgnore;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.rule.PowerMockRule;
import org.powermock.reflect.Whitebox;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@PrepareForTest(value = { ADVSInstreamAdPlacerListener.class,
		DefaultHttpClient.class, ImpTask.class, HttpRequest.class,
		InstreamAdPlacerImpl.class })
@PowerMockIgnore(value = { "org.robolectric.*", "android.*", "org.json.*", "com.sun.net.*" })
public class InstreamAdPlacerImplTest {

	private MainActivity mActivity;
	private ADVSInstreamAdPlacer mPlacer;
	private ADVSInstreamAdPlacerListener mMockListener;

	@Rule
	public PowerMockRule rule = new PowerMockRule();

	@Before
	public void setup() {
		ShadowLog.stream = System.out;
		// With the foreground scheduler paused, posted UI work such as onPostExecute waits until
		// runAndWaitThreadTasks drains it.
		Robolectric.getBackgroundThreadScheduler().pause();
		Robolectric.getForegroundThreadScheduler().pause();

		mActivity = Robolectric.buildActivity(MainActivity.class).create()
				.get();

		// Status Done with no exception lets the placer's wait loop exit on its first check.
		AppDavis.ADVSInitStatus = AppDavis.ADVSInitStatusType.ADVSInitStatusTypeDone;
		AppDavis.ADVSInitException = null;
		mMockListener = mockInstreamAdPlacerListener();
		mPlacer = AppDavis.createInstreamAdPlacer(mActivity, "");
		mPlacer.setAdListener(mMockListener);
		// The binder is a mock whose createView returns null, so placeAd tests pass a non-null
		// convertView. Registering the binder re-applies the listener set just before.
		mPlacer.registerAdViewBinder(mockInstreamAdViewBinderImpl());
	}

	@After
	public void teardown() {
		// Clean up static memory for next test.
		ImpTaskInfoCache.clear();
	}

	@Test
	public void testFailWhenInitializationWasFailed() {
		// The recorded init exception ends the wait loop and fails the load with its message.
		AppDavis.ADVSInitStatus = AppDavis.ADVSInitStatusType.ADVSInitStatusTypeError;
		AppDavis.ADVSInitException = new Exception("error");
		mPlacer.loadAd();
		runAndWaitThreadTasks();
		verify(mMockListener, never()).onAdsLoaded(anyList());
		verify(mMockListener).onAdsLoadedFail("error");
	}

	@Test
	public void testFailWhenHttpRequestExceptionOccured() {
		// Every request throws ConnectTimeoutException. The test expects the failure message "Null
		// Response" rather than the exception's empty message.
		doThrowWhenHttpClientExecute();
		mPlacer.loadAd();
		runAndWaitThreadTasks(300);
		verify(mMockListener, never()).onAdsLoaded(anyList());
		verify(mMockListener).onAdsLoadedFail(eq("Null Response"));
	}

	@Test
	public void testLoadInstreamAds() {
		doReturnMockWhenHttpClientExecute();
		mPlacer.loadAd();
		runAndWaitThreadTasks(1000);
		ArgumentCaptor<List> argument = ArgumentCaptor.forClass(List.class);
		verify(mMockListener).onAdsLoaded((List) argument.capture());
		verify(mMockListener, never()).onAdsLoadedFail(anyString());
		// Items keep their JSON order: ad 340 is at index 0 and ad 341 at index 1.
		assertThat(argument.getValue().size(), is(2));

		ADVSClickURLInfoModel infoModel0 = (ADVSClickURLInfoModel) argument
				.getValue().get(0);
		ADVSClickURLInfoModel infoModel1 = (ADVSClickURLInfoModel) argument
				.getValue().get(1);
		assertThat(infoModel0.ad_id(), is("340"));
		assertThat(infoModel1.ad_id(), is("341"));
	}

	@Test
	public void testIncrementSequenceAfterLoadAds() {
		// Whitebox reads the private field. The constructor starts it at 0.
		int sequence = Whitebox.getInternalState(mPlacer, "sequence");
		assertThat(sequence, is(0));

		doReturnMockWhenHttpClientExecute();
		mPlacer.loadAd();
		runAndWaitThreadTasks(4000);

		sequence = Whitebox.getInternalState(mPlacer, "sequence");
		assertThat(sequence, is(1));

		// A fresh stub supplies an unread stream for the second request, since the first stream
		// has already been read.
		doReturnMockWhenHttpClientExecute();
		mPlacer.loadAd();
		runAndWaitThreadTasks(1000);

		sequence = Whitebox.getInternalState(mPlacer, "sequence");
		// Each parsed load advances the sequence by one: 0 to 1 to 2.
		assertThat(sequence, is(2));
	}

	@Test
	public void testPlaceAd() throws JSONException {
		View convertView = new View(mActivity);
		ViewGroup parent = new ViewGroup(mActivity) {
			// Dealing with abstract class
			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {
			}
		};
		// Construction of ImpTask now yields the mock, so execute captures its argument instead of
		// doing work.
		ImpTask mockImpTask = doReturnMockWhenNewImpTask();
		List<InstreamInfoModelImpl> items = InstreamInfoModelImpl
				.parseJson(instreamAdJsonString());
		// The new view has no map entry, so placeAd binds the ad and starts an ImpTask with just
		// this item.
		mPlacer.placeAd(items.get(0), convertView, parent);

		ArgumentCaptor<List> argument = ArgumentCaptor.forClass(List.class);
		verify(mockImpTask).execute((List) argument.capture());
		assertThat(argument.getValue().size(), is(1));

		ADVSClickURLInfoModel infoModel = (ADVSClickURLInfoModel) argument
				.getValue().get(0);
		assertThat(infoModel.ad_id(), is("340"));
	}

	@Test
	public void testSkipToExecuteImpTask() throws JSONException {
		ViewGroup parent = new ViewGroup(mActivity) {
			// Dealing with abstract class
			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {
			}
		};
		doReturnMockWhenHttpClientExecute();
		List<InstreamInfoModelImpl> items = InstreamInfoModelImpl
				.parseJson(instreamAdJsonString());
		// Load imp info to cache
		mPlacer.placeAd(items.get(0), new View(mActivity), parent);
		// A real ImpTask runs against the stubbed client. The wait lets it finish and add ad 340
		// to the cache.
		runAndWaitThreadTasks(2000);

		ImpTask mockImpTask = doReturnMockWhenNewImpTask();
		// A fresh view gets past the map check, so only the cache stops the ImpTask here.
		mPlacer.placeAd(items.get(0), new View(mActivity), parent);
		verify(mockImpTask, never()).execute((List) any(List.class));

		// ad_id "340" becomes "3401". The cache no longer matches, so a new ImpTask is started.
		items.get(0).setAdId(items.get(0).ad_id() + 1);
		mPlacer.placeAd(items.get(0), new View(mActivity), parent);
		verify(mockImpTask).execute((List) any(List.class));
	}

	// The icon JSON items carry the same keys as these in-stream ones.
	@Test
	public void testLoadIconAds() {
		doReturnMockWhenHttpClientExecute();
		ADVSIconAdLoadListener listener = Mockito.mock(ADVSIconAdLoadListener.class);
		ADVSIconAdLoader loader = AppDavis.createIconAdLoader(mActivity);
		loader.setOnIconAdLoadListener(listener);
		loader.loadAd();
		// Loading before any view is added fails at once with this message, with no wait needed.
		verify(listener).iconAdLoaderDidFailToLoadAdError("Need to set the ADVSIconAdView in advance");
		IconAdView view = new IconAdView(mActivity);
		loader.addIconView(view);
		loader.loadAd();
		runAndWaitThreadTasks(1000);
		verify(listener).iconAdLoaderDidFinishLoadingAd();
		// Whitebox reads the model the loader bound into the view.
		IconInfoModelImpl item = Whitebox.getInternalState(view, "iconInfoModel");
		assertThat(item.ad_id(), is("340"));
		runAndWaitThreadTasks(500);
		// The extra wait lets the ImpTask started for the bound item put it in the cache.
		assertThat(ImpTaskInfoCache.contains(item), is(true));
		// Ends the image retries, which would hold a pool thread through later tests.
		view.setItem(new IconInfoModelImpl());
	}

	// A missing icon image URL fails; title sizes are pixels, and the caller's size survives a load.
	@Test
	@Config(qualifiers = "+hdpi")
	public void testIconAdViewItems() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 1×1 PNG served on an ephemeral local port (port 0) gives the icon image download a
		// real successful response.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		byte[] png = out.toByteArray();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		IconAdView view = new IconAdView(mActivity);
		ADVSIconAdViewListener listener = Mockito.mock(ADVSIconAdViewListener.class);
		view.setOnADVSIconAdViewListener(listener);
		// A default model with no creative_url makes the image load fail.
		view.setItem(new IconInfoModelImpl());
		runAndWaitThreadTasks(300);
		verify(listener).iconAdLoaderDidFailedToReceiveIconViewError("Failed LoadIconImageTask");
		TextView title = (TextView) view.getChildAt(1);
		double fontSize = AppDavis.getAppConfInfo().getIconAdConf().getTextFontSize();
		// At hdpi the density is 1.5, so the expected size is the configured size times 1.5, plus
		// 0.5, truncated. For example, 12 gives 18.5, which truncates to 18.
		assertThat(title.getTextSize(), is((float) (int) (fontSize * 1.5 + 0.5)));
		view.setTextSize(20);
		IconInfoModelImpl item = new IconInfoModelImpl();
		// Points the image request at the local server started above.
		item.creative_url = "http://localhost:" + server.getAddress().getPort() + "/";
		view.setItem(item);
		runAndWaitThreadTasks(500);
		// The server stops only after the wait, so the image request has been answered.
		server.stop(0);
		verify(listener).iconAdLoaderDidReceiveIconAdView();
		// setTextSize(20) at density 1.5 gives 30 px, and loading an item leaves that size
		// unchanged.
		assertThat(title.getTextSize(), is(30f));
	}

	// The adapter puts the ads at 3 and 6 between the original rows.
	@Test
	public void testInstreamAdAdapter() {
		doReturnMockWhenHttpClientExecute();
		ADVSInstreamAdAdapter<ArrayAdapter<String>> adapter = AppDavis.createInstreamAdAdapter(mActivity,
				new ArrayAdapter<String>(mActivity, 0, new String[] { "a", "b", "c", "d", "e", "f", "g" }), "");
		adapter.loadAd();
		runAndWaitThreadTasks(1000);
		// The seven rows plus two ads give nine: a, b, c, ad 340, d, e, ad 341, f, g.
		assertThat(adapter.getCount(), is(9));
		assertThat(adapter.getItem(4), is((Object) "d"));
		assertThat(adapter.getItem(8), is((Object) "g"));
		InstreamInfoModelImpl ad = (InstreamInfoModelImpl) adapter.getItem(6);
		assertThat(ad.ad_id(), is("341"));
		// Building the ad row binds its data, and the advertiser name view shows the ad's title.
		View row = adapter.getView(6, null, new ListView(mActivity));
		TextView title = (TextView) row.findViewById(R.id.appdavis_instream_advertiser_name);
		assertThat(title.getText().toString(), is(ad.title()));
		runAndWaitThreadTasks(500);
		// Showing the row started an ImpTask, which put the ad in the cache.
		assertThat(ImpTaskInfoCache.contains(ad), is(true));
	}

	private void runAndWaitThreadTasks() {
		// 100 ms suits loads that fail without any HTTP work.
		runAndWaitThreadTasks(100);
	}

	// The real sleep gives background threads time to run. runUiThreadTasks then delivers what
	// they posted to the paused UI queue.
	private void runAndWaitThreadTasks(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		ShadowLooper.runUiThreadTasks();
	}

	private ADVSInstreamAdPlacerListener mockInstreamAdPlacerListener() {
		ADVSInstreamAdPlacerListener mockAppListener = PowerMockito
				.mock(ADVSInstreamAdPlacerListener.class);
		doNothing().when(mockAppListener).onAdsLoaded(anyList());
		doNothing().when(mockAppListener).onAdsLoadedFail(anyString());
		doNothing().when(mockAppListener).onAdClicked(anyString());
		doNothing().when(mockAppListener).onAdImageLoadedFail(anyString(),
				anyString());

		return mockAppListener;
	}

	private void doThrowWhenHttpClientExecute() {
		// Along with whenNew, this makes each new DefaultHttpClient() in the classes listed in
		// PrepareForTest return the mock.
		PowerMockito.mockStatic(DefaultHttpClient.class);
		DefaultHttpClient defaultHttpClientMocked = PowerMockito
				.mock(DefaultHttpClient.class);
		try {
			when(defaultHttpClientMocked.execute(any(HttpGet.class))).thenThrow(
					new ConnectTimeoutException(""));
			PowerMockito.whenNew(DefaultHttpClient.class).withNoArguments()
					.thenReturn(defaultHttpClientMocked);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void doReturnMockWhenHttpClientExecute() {
		ByteArrayInputStream sbis = null;
		try {
			// The stubbed entity returns this same stream on every getContent call, so each stub
			// serves one full read.
			sbis = new ByteArrayInputStream(
					instreamAdJsonString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Mock HttpEntity
		HttpEntity mockHttpEntity = Mockito.mock(HttpEntity.class);
		try {
			when(mockHttpEntity.getContent()).thenReturn(sbis);
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Mock StatusLine
		StatusLine mockStatusLine = Mockito.mock(StatusLine.class);
		// Every response reports status 200 and carries the JSON body.
		when(mockStatusLine.getStatusCode()).thenReturn(200);
		// Mock HttpResponse
		HttpResponse mockResponse = Mockito.mock(HttpResponse.class);
		when(mockResponse.getStatusLine()).thenReturn(mockStatusLine);
		when(mockResponse.getEntity()).thenReturn(mockHttpEntity);

		// build mock of DefaultHttpClient
		PowerMockito.mockStatic(DefaultHttpClient.class);
		DefaultHttpClient defaultHttpClientMocked = PowerMockito
				.mock(DefaultHttpClient.class);
		try {
			when(defaultHttpClientMocked.execute(any(HttpGet.class)))
					.thenReturn(mockResponse);
			PowerMockito.whenNew(DefaultHttpClient.class).withNoArguments()
					.thenReturn(defaultHttpClientMocked);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String instreamAdJsonString() {
		// Two items: ad_id 340 at position 3 and ad_id 341 at position 6, both with visual_format
		// "0".
		return "{\"visual_format\":\"0\",\"items\":[{\"advertiser_id\":\"2\",\"session_id\":\"5369CCCA-FB43-11E3-8217-CBAB867B35CC\",\"ad_id\":\"340\",\"position\":\"3\",\"icon_creative_url\":\"http://banner.cdn.example/mtbimg/instream-icon/b94/b943291170154d28b01c00097ade213e13355032\",\"description\":\"\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\",\"creative_url\":\"http://banner.cdn.example/mtbimg/b94/b943291170154d28b01c00097ade213e13355032\",\"url_scheme\":\"sample_url_scheme://\",\"conv_type\":\"0\",\"dat\":\"Qj6QYrBDs_1JiRmakg4WZYLmR7nucnt4M7KEydGjbt3cle78osoL0Uy7ip1yLSgQ\",\"redirect_url\":\"https://www.google.co.jp\",\"title\":\"\u30b5\u30f3\u30d7\u30eb\u30a2\u30d7\u30ea\"},{\"advertiser_id\":\"2\",\"session_id\":\"5369CCCA-FB43-11E3-8217-CBAB867B35CC\",\"ad_id\":\"341\",\"position\":\"6\",\"icon_creative_url\":\"http://banner.cdn.example/mtbimg/instream-icon/9e8/9e8f50a6ddfb268d17c888cc9d46ee920cd7cee7\",\"description\":\"\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\u3042\",\"creative_url\":\"http://banner.cdn.example/mtbimg/9e8/9e8f50a6ddfb268d17c888cc9d46ee920cd7cee7\",\"url_scheme\":\"sample_url_scheme://\",\"conv_type\":\"0\",\"dat\":\"Qj6QYrBDs_1JiRmakg4WZYLmR7nucnt4JyvQlrrQwQN4HYy2PpY2p05gUv4TEJbD\",\"redirect_url\":\"https://www.google.co.jp\",\"title\":\"\u30b5\u30f3\u30d7\u30eb\u30a2\u30d7\u30ea\"}]}";
	}

	private ImpTask doReturnMockWhenNewImpTask() {
		PowerMockito.mockStatic(ImpTask.class);
		ImpTask mockImpTask = PowerMockito.mock(ImpTask.class);
		// execute returns null and does nothing, so the test only inspects the captured list.
		doReturn(null).when(mockImpTask).execute((List) any(List.class));
		try {
			// withAnyArguments matches new ImpTask(context), whatever the context.
			PowerMockito.whenNew(ImpTask.class).withAnyArguments()
					.thenReturn(mockImpTask);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mockImpTask;
	}

	private InstreamAdViewBinderImpl mockInstreamAdViewBinderImpl() {
		InstreamAdViewBinderImpl mock = PowerMockito
				.mock(InstreamAdViewBinderImpl.class);
		// bindAdData is a no-op. Other methods keep Mockito defaults, so createView returns null.
		doNothing().when(mock).bindAdData((View) any(View.class),
				(ADVSInstreamInfoModel) any(ADVSInstreamInfoModel.class));
		return mock;
	}
}
