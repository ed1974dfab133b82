/*
 * Checks that AppConfInfoModel.parseJson turns an "appconf" object into getter values and rejects
 * a configuration that lacks any one of its keys. fixtureConf builds the complete input from the
 * expected-value fields. verifyValidConfModel compares every getter of the model and of its
 * IconAdConf and WallAdConf parts with those same fields. Each negative test removes a single key
 * and expects JSONException. Runs under Robolectric with a PowerMock rule.
 */
package com.fenvinor.android.sdk.model;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PowerMockIgnore;
import org.powermock.modules.junit4.rule.PowerMockRule;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.fenvinor.android.sdk.model.AppConfInfoModel.IconAdConf;
import com.fenvinor.android.sdk.model.AppConfInfoModel.WallAdConf;

/**
 * PowerMockIgnore keeps the Robolectric, Android and org.json classes out of PowerMock's class
 * loader, so they load normally under the Robolectric runner.
 */
@RunWith(RobolectricTestRunner.class)
@PowerMockIgnore({ "org.robolectric.*", "android.*", "org.json.*" })
public class AppConfInfoModelTest {

	@Rule
	public PowerMockRule rule = new PowerMockRule();
	
	// Each expected value is written into the fixture and later compared with the matching getter,
	// so changing one here changes both sides of the check.
	private final double httpTimeout = 30;
	
	private final int iconadMaxNum = 6;
	private final int iconadRefreshMax = 120;
	private final int iconadRefreshMin = 30;
	private final int iconadRefreshDefault = 30;
	private final double iconadWidth = 97.5;
	private final double iconadHeight = 97.5;
	private final double iconadImgWidth = 65;
	private final double iconadImgHeight = 65;
	// Colors are hex strings, and the model is expected to return them as ints: "000000" becomes 0
	// and "ffffff" becomes 16777215.
	private final String iconadTextColor = "000000";
	private final double iconadTextAlpha = 1;
	private final String iconadTextBgColor = "ffffff";
	private final double iconadTextBgAlpha = 0;
	// The fixture writes these booleans as 1 or 0, so they check that the parser turns numbers
	// into booleans.
	private final boolean iconadTextVisible = true;
	private final double iconadTextFontSize = 10.4;
	private final double iconadTextWidth = 65;
	private final double iconadTextHeight = 16.9;
	private final double iconadTextPadding = 5;
	private final boolean iconadTextFontAdjustWidth = true;
	
	private final String walladLoadingUrl = "<html></html>";
	private final double walladRefresh = 60;
	
	private final double appconfRetryInterval = 3;
	
	@Before
	public void setup() {
		// Sends Robolectric log output to standard output, so log calls from the code under test
		// show in the test run.
		ShadowLog.stream = System.out;
	}
	
	@After
	public void teardown() {
	}
	
	@Test
	public void testParseJson() throws JSONException {
		// The fixture is turned into a string because parseJson takes text, not a JSONObject.
		final JSONObject json = fixtureConf();
		AppConfInfoModel appConf = AppConfInfoModel.parseJson(json.toString());
		verifyValidConfModel(appConf);
	}

	// Each negative test passes only if parseJson throws JSONException. A normal return fails it
	// through the expected attribute.
	@Test(expected=JSONException.class)
	public void testParseJsonWithoutHttpTimeout() throws JSONException {
		verifyFailWhenParseJsonWithout("http_timeout");
	}

	@Test(expected=JSONException.class)
	public void testParseJsonWithoutIconadMaxNum() throws JSONException {
		verifyFailWhenParseJsonWithout("iconad_max_num");
	}

	@Test(expected=JSONException.class)
	public void testParseJsonWithoutIconadRefreshMax() throws JSONException {
		verifyFailWhenParseJsonWithout("iconad_refresh_max");
	}

	@Test(expected=JSONException.class)
	public void testParseJsonWithoutIconadRefreshMin() throws JSONException {
		verifyFailWhenParseJsonWithout("iconad_refresh_min");
	}

	@Test(expected=JSONException.class)
	public void testParseJsonWithoutIconadRefreshDefault() throws JSONException {
		verifyFailWhenParseJsonWithout("iconad_refresh_default");
	}

	@Test(expected=JSONException.class)
	public void testParseJsonWithoutIconadWidth() throws JSONException {
		verifyFailWhenParseJsonWithout("iconad_width");
	}

	@Test(expected=JSONException.class)
	public void testParseJsonWithoutIconadHeight() throws JSONException {
		verifyFailWhenParseJsonWithout("iconad_height");
	}

	@Test(expected=JSONException.class)
	public void testParseJsonWithoutIconadImgWidth() throws JSONException {
		verifyFailWhenParseJsonWithout("iconad_img_width");
	}

	@Test(expected=JSONException.class)
	public void testParseJsonWithoutIconadImgHeight() throws JSONException {
		// Removes "iconad_imp_height", the name the fixture writes the image height under.
		verifyFailWhenParseJsonWithout("iconad_imp_height");
	}

	@Test(expected=JSONException.class)
	public void testParseJsonWithoutIconadTextColor() throws JSONException {
		verifyFailWhenParseJsonWithout("iconad_text_color");
	}

	@Test(expected=JSONException.class)
	public void testParseJsonWithoutIconadTextAlpha() throws JSONException {
		verifyFailWhenParseJsonWithout("iconad_text_alpha");
	}

	@Test(expected=JSONException.class)
	public void testParseJsonWithoutIconadTextBgColor() throws JSONException {
		verifyFailWhenParseJsonWithout("iconad_text_bg_color");
	}

	@Test(expected=JSONException.class)
	public void testParseJsonWithoutIconadTextBgAlpha() throws JSONException {
		verifyFailWhenParseJsonWithout("iconad_text_bg_alpha");
	}

	@Test(expected=JSONException.class)
	public void testParseJsonWithoutIconadTextVisible() throws JSONException {
		verifyFailWhenParseJsonWithout("iconad_text_visible");
	}

	@Test(expected=JSONException.class)
	public void testParseJsonWithoutIconadTextFontSize() throws JSONException {
		verifyFailWhenParseJsonWithout("iconad_text_font_size");
	}

	@Test(expected=JSONException.class)
	public void testParseJsonWithoutIconadTextWidth() throws JSONException {
		verifyFailWhenParseJsonWithout("iconad_text_width");
	}

	@Test(expected=JSONException.class)
	public void testParseJsonWithoutIconadTextHeight() throws JSONException {
		verifyFailWhenParseJsonWithout("iconad_text_height");
	}

	@Test(expected=JSONException.class)
	public void testParseJsonWithoutIconadTextPadding() throws JSONException {
		verifyFailWhenParseJsonWithout("iconad_text_padding");
	}

	@Test(expected=JSONException.class)
	public void testParseJsonWithoutIconadTextFontAdjustWidth() throws JSONException {
		// The key is spelled "ajust" here and in the fixture, so both must change together.
		verifyFailWhenParseJsonWithout("iconad_text_font_ajust_width");
	}

	@Test(expected=JSONException.class)
	public void testParseJsonWithoutWalladLoadingUrl() throws JSONException {
		verifyFailWhenParseJsonWithout("wallad_loading_url");
	}

	@Test(expected=JSONException.class)
	public void testParseJsonWithoutWalladRefresh() throws JSONException {
		verifyFailWhenParseJsonWithout("wallad_refresh");
	}
	
	@Test(expected=JSONException.class)
	public void testParseJsonWithoutAppconfRetryInterval() throws JSONException {
		verifyFailWhenParseJsonWithout("appconf_retry_interval");
	}
	
	// Builds {"appconf": {...}} with every key the negative tests remove. On JSONException it
	// prints the stack trace and returns null.
	private JSONObject fixtureConf() {
		try {
			final JSONObject json = new JSONObject();

			final JSONObject appconf = new JSONObject();
			json.put("appconf", appconf);
			
			appconf.put("http_timeout", httpTimeout);
			appconf.put("iconad_max_num", iconadMaxNum);
			appconf.put("iconad_refresh_max", iconadRefreshMax);
			appconf.put("iconad_refresh_min", iconadRefreshMin);
			appconf.put("iconad_refresh_default", iconadRefreshDefault);
			appconf.put("iconad_width", iconadWidth);
			appconf.put("iconad_height", iconadHeight);
			appconf.put("iconad_img_width", iconadImgWidth);
			// This spelling is shared with testParseJsonWithoutIconadImgHeight.
			appconf.put("iconad_imp_height", iconadImgHeight);
			appconf.put("iconad_text_color", iconadTextColor);
			appconf.put("iconad_text_alpha", iconadTextAlpha);
			appconf.put("iconad_text_bg_color", iconadTextBgColor);
			appconf.put("iconad_text_bg_alpha", iconadTextBgAlpha);
			// Written as 1 for true and 0 for false.
			appconf.put("iconad_text_visible", iconadTextVisible ? 1 : 0);
			appconf.put("iconad_text_font_size", iconadTextFontSize);
			appconf.put("iconad_text_width", iconadTextWidth);
			appconf.put("iconad_text_height", iconadTextHeight);
			appconf.put("iconad_text_padding", iconadTextPadding);
			appconf.put("iconad_text_font_ajust_width", iconadTextFontAdjustWidth ? 1 : 0);
			appconf.put("wallad_loading_url", walladLoadingUrl);
			appconf.put("wallad_refresh", walladRefresh);
			appconf.put("appconf_retry_interval", appconfRetryInterval);
			
			return json;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	// The double fields are matched exactly with is, so a parser that rounds or converts them
	// fails here. int fields such as maxNum are compared as Integer.
	private void verifyValidConfModel(AppConfInfoModel conf) {
		
		assertThat(conf.getHttpTimeout(), is(httpTimeout));
		
		assertThat(conf.getAppconfRetryInterval(), is(appconfRetryInterval));
		
		IconAdConf iconAdConf = conf.getIconAdConf();
		assertThat(iconAdConf.getMaxNum(), is(iconadMaxNum));
		assertThat(iconAdConf.getRefreshMax(), is(iconadRefreshMax));
		assertThat(iconAdConf.getRefreshMin(), is(iconadRefreshMin));
		assertThat(iconAdConf.getRefreshDefault(), is(iconadRefreshDefault));
		assertThat(iconAdConf.getWidth(), is(iconadWidth));
		assertThat(iconAdConf.getHeight(), is(iconadHeight));
		assertThat(iconAdConf.getImgWidth(), is(iconadImgWidth));
		assertThat(iconAdConf.getImgHeight(), is(iconadImgHeight));
		// The expected value is the hex string parsed in base 16, for example "000000" to 0.
		assertThat(iconAdConf.getTextColor(), is(Integer.parseInt(iconadTextColor, 16)));
		assertThat(iconAdConf.getTextAlpha(), is(iconadTextAlpha));
		assertThat(iconAdConf.getTextBgColor(), is(Integer.parseInt(iconadTextBgColor, 16)));
		assertThat(iconAdConf.getTextBgAlpha(), is(iconadTextBgAlpha));
		assertThat(iconAdConf.isTextVisible(), is(iconadTextVisible));
		assertThat(iconAdConf.getTextFontSize(), is(iconadTextFontSize));
		assertThat(iconAdConf.getTextWidth(), is(iconadTextWidth));
		assertThat(iconAdConf.getTextHeight(), is(iconadTextHeight));
		assertThat(iconAdConf.getTextPadding(), is(iconadTextPadding));
		assertThat(iconAdConf.isTextFontAdjustWidth(), is(iconadTextFontAdjustWidth));
		
		// The loading value is an HTML string that must come back unchanged.
		WallAdConf wallAdConf = conf.getWallAdConf();
		assertThat(wallAdConf.getLoadingUrl(), is(walladLoadingUrl));
		assertThat(wallAdConf.getRefresh(), is(walladRefresh));
		
	}
	
	// Uses a fresh fixture, so a removed key never carries over between tests. The catch guards
	// only the lookup of "appconf"; the JSONException the test expects must come from parseJson.
	private void verifyFailWhenParseJsonWithout(String key) throws JSONException {
		final JSONObject json = fixtureConf();
		try {
			json.getJSONObject("appconf").remove(key);
		} catch (JSONException e) {
		}
		AppConfInfoModel.parseJson(json.toString());
		//このメソッドが正常にreturnされた場合、JSONExceptionが上がっていないためNGとする
	}

}
