/*
 * Tests the private script builder in WallAdActivity by calling it through reflection on an
 * activity Robolectric has created. One case checks that an empty audience id yields null; the
 * other compares the full storeSdkInfo text built from fixed build values.
 */
package com.fenvinor.android.sdk.wall;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PowerMockIgnore;
import org.powermock.modules.junit4.rule.PowerMockRule;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/**
 * PowerMockIgnore keeps the Robolectric, Android and org.json classes out of PowerMock's class
 * loader.
 */
@RunWith(RobolectricTestRunner.class)
@PowerMockIgnore({"org.robolectric.*", "android.*", "org.json.*"})
public class WallAdActivityTest {

    private WallAdActivity mActivity;

    @Rule
    public PowerMockRule rule = new PowerMockRule();

    @Before
    public void setup() {
        // Sends Robolectric log output to the console during tests.
        ShadowLog.stream = System.out;
        // The "unknown" os_version and device entries in the expected string line up with these
        // two values.
        ShadowBuild.setVersionRelease("unknown");
        ShadowBuild.setModel("unknown");

        // create() runs onCreate, so the WebView and its client are set up before each test.
        mActivity =  Robolectric.buildActivity(WallAdActivity.class)
                .create()
                .get();
    }

    @After
    public void teardown() {
    }

    @Test
    public void testFailStringForEvaluatingJavaScriptFromString()
            throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {

        // An empty id with a valid type still hits the early null return.
        String audienceId = "";
        String audienceType = String.valueOf(0);

        Method method = WallAdActivity.class.getDeclaredMethod("stringForEvaluatingJavaScriptFromString", String.class, String.class);
        // Needed because the method is private.
        method.setAccessible(true);

        String actual = (String) method.invoke(mActivity, audienceId, audienceType);

        Assert.assertThat(actual, CoreMatchers.nullValue());
    }

    @Test
    public void testStringForEvaluatingJavaScriptFromString()
            throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {

        String audienceId = "YWJjn";
        String audienceType = String.valueOf(0);

        Method method = WallAdActivity.class.getDeclaredMethod("stringForEvaluatingJavaScriptFromString", String.class, String.class);
        method.setAccessible(true);

        String actual = (String) method.invoke(mActivity, audienceId, audienceType);

        // The expected text relies on JSONObject listing keys in the same order as the puts in the
        // method.
        String expected = "storeSdkInfo({\"audience_id\":\"YWJjn\",\"audience_id_type\":\"0\",\"os\":\"Android\",";
        expected += "\"os_version\":\"unknown\",\"device\":\"unknown\",\"language\":\"ja\"";
        expected += ",\"country\":\"JP\",\"sdk_version\":\"1.0.9\",\"session_id\":\"\"});";

        Assert.assertThat(actual, CoreMatchers.is(expected));
    }
}
