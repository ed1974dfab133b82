/*
 * Drives WallAdLoaderImpl end to end: a loader created through AppDavis on a Robolectric
 * MainActivity, with a mocked listener, is shown, and the test then checks which activity intent
 * was recorded and which listener calls were made. The static AppDavis init fields are the shared
 * state the loader's background task polls, so setup puts them in the done state before each test
 * and the failure case overwrites them before calling show. Results are awaited by sleeping and
 * then draining the UI thread queue, not through any callback.
 */
package com.fenvinor.android.sdk.wall;

import android.content.Intent;

import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.MainActivity;

import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Matchers;
import org.mockito.Mockito;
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

@RunWith(RobolectricTestRunner.class)
@PrepareForTest( { ADVSWallAdLoadListener.class })
@PowerMockIgnore({"org.robolectric.*", "android.*", "org.json.*"})
public class WallAdLoaderImplTest {

    // Hosts the loader; started activities are read back from its shadow.
    private MainActivity mActivity;
    private ADVSWallAdLoader mWallAdLoader;
    private ADVSWallAdLoadListener mMockListener;

    @Rule
    public PowerMockRule rule = new PowerMockRule();

    @Before
    public void setup() {
        ShadowLog.stream = System.out;

        // Both Robolectric schedulers are paused, so queued work runs only when a test drains it.
        Robolectric.getBackgroundThreadScheduler().pause();
        Robolectric.getForegroundThreadScheduler().pause();

        mActivity =  Robolectric.buildActivity(MainActivity.class)
                .create()
                .get();

        // AppDavis初期化完了状態にする
        AppDavis.ADVSInitStatus = AppDavis.ADVSInitStatusType.ADVSInitStatusTypeDone;
        // Reset every time because these fields are static and an earlier test may have left them
        // in the error state.
        AppDavis.ADVSInitException = null;

        mMockListener = mockListener();
        mWallAdLoader = AppDavis.createWallAdLoader(mActivity);
        // Set before any show call, so the will-present callback is captured.
        mWallAdLoader.setOnWallAdLoadListener(mMockListener);
    }

    @After
    public void teardown() {
    }

    @Test
    public void testFailWhenInitializationWasFailed() {


        // AppDavis初期化失敗状態にする
        AppDavis.ADVSInitStatus = AppDavis.ADVSInitStatusType.ADVSInitStatusTypeError;
        // With a non-done status and this exception set, the task returns "error", the message
        // verified below.
        AppDavis.ADVSInitException = new Exception("error");

        // WallAdActivityを表示
        mWallAdLoader.show();

        // 処理実行
        runAndWaitThreadTasks();

        // WallAdActivityは開かれない
        verifyNotStartWallAdActivity();

        Mockito.verify(mMockListener).wallAdLoaderWillPresentWallAd();
        // The will-present callback is still expected, since show sends it before the init outcome
        // is known.
        Mockito.verify(mMockListener).wallAdLoaderDidFailToLoadAdError("error");
    }

    @Test
    public void testLoadAd() {
        // WallAdActivityを表示
        mWallAdLoader.show();

        // 処理実行
        runAndWaitThreadTasks();

        // WallAdActivityが開かれる
        verifyStartWallAdActivity();

        Mockito.verify(mMockListener).wallAdLoaderWillPresentWallAd();
        // Success means no failure callback at all, whatever the message.
        Mockito.verify(mMockListener, Mockito.never()).wallAdLoaderDidFailToLoadAdError(Matchers.anyString());
    }

    @Test
    public void testLoadAdWithCustomWallAdActivity() {
        // CustomWallAdActivityを表示
        mWallAdLoader.show(CustomWallAdActivity.class);

        // 処理実行
        runAndWaitThreadTasks();

        // CustomWallAdActivityが表示される
        verifyStartCustomWallAdActivity();

        Mockito.verify(mMockListener).wallAdLoaderWillPresentWallAd();
        Mockito.verify(mMockListener, Mockito.never()).wallAdLoaderDidFailToLoadAdError(Matchers.anyString());
    }


    private void runAndWaitThreadTasks() {
        // Waits 100 ms by default.
        runAndWaitThreadTasks(100);
    }
    private void runAndWaitThreadTasks(long mill) {
        // 処理実行
        try {
            // The sleep gives the background task time to finish; runUiThreadTasks then runs the
            // work queued for the UI thread, where the result is handled.
            Thread.sleep(mill);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ShadowLooper.runUiThreadTasks();
    }

    private ADVSWallAdLoadListener mockListener() {
        // A mocked interface whose void methods do nothing and record calls for Mockito.verify.
        ADVSWallAdLoadListener mockListener = PowerMockito.mock(ADVSWallAdLoadListener.class);
        Mockito.doNothing().when(mockListener).wallAdLoaderWillPresentWallAd();
        Mockito.doNothing().when(mockListener).wallAdLoaderDidFailToLoadAdError(Matchers.anyString());
        return mockListener;
    }

    private void verifyNotStartWallAdActivity() {
        ShadowActivity shadowActivity = Shadows.shadowOf(mActivity);
        // getNextStartedActivity returns the next intent passed to startActivity on this activity,
        // or null when none was started.
        Intent startedIntent = shadowActivity.getNextStartedActivity();
        Assert.assertThat(startedIntent, CoreMatchers.nullValue());
    }

    private void verifyStartWallAdActivity() {
        ShadowActivity shadowActivity = Shadows.shadowOf(mActivity);
        Intent startedIntent = shadowActivity.getNextStartedActivity();
        ShadowIntent shadowIntent = Shadows.shadowOf(startedIntent);
        // The component class name shows which class was started; show() without arguments must
        // use WallAdActivity.
        Assert.assertThat(startedIntent.getComponent().getClassName(), CoreMatchers.is("com.fenvinor.android.sdk.wall.WallAdActivity"));
    }

    private void verifyStartCustomWallAdActivity() {
        ShadowActivity shadowActivity = Shadows.shadowOf(mActivity);
        Intent startedIntent = shadowActivity.getNextStartedActivity();
        ShadowIntent shadowIntent = Shadows.shadowOf(startedIntent);
        // Confirms that the class given to show(Class) reaches the intent unchanged.
        Assert.assertThat(startedIntent.getComponent().getClassName(), CoreMatchers.is("com.fenvinor.android.sdk.wall.CustomWallAdActivity"));
    }
}
