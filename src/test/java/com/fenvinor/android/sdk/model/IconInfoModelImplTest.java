/*
 * Tests IconInfoModelImpl.parseJson and equals. fixtureItem and fixtureItem1 build elements that
 * differ only in ad_id and advertiser_id, and fixtureJson wraps them in an "items" array. The
 * verify helpers compare each public field of the parsed objects with the values that went in. The
 * negative tests drop one key from a single element and expect an empty list rather than an
 * exception. testEquals checks which fields take part in equality.
 */
package com.fenvinor.android.sdk.model;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertThat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PowerMockIgnore;
import org.powermock.modules.junit4.rule.PowerMockRule;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@PowerMockIgnore({ "org.robolectric.*", "android.*", "org.json.*" })
public class IconInfoModelImplTest {
	
	// Fixture values copied into each element. The URL strings are percent-encoded text and must
	// come back from parsing unchanged.
	private String ad_id = "100";
	private String advertiser_id = "abc";
	private String dat = "def";
	private String url_scheme = "testapp:";
	private String redirect_url = "https%3A%2F%2Fstore.example%2Fapp%2Fsample-app%2Fid000000000%3Fmt%3D8%26uo%3D4&session_id=abcdefg1234567";
	private String session_id = "ghi";
	private String creative_url = "https%3A%2F%2Fcdn%2Eexample%2Fimages%2F0000000000%2Fsample%2Eicon%2Epng";
	private String title = "testapp";
	private String conv_type = "1";
	
	@Rule
	public PowerMockRule rule = new PowerMockRule();


	@Before
	public void setup() {
		ShadowLog.stream = System.out;
	}
	
	@After
	public void teardown() {
	}

	
	@Test
	public void testParseJsonWithoutAdId() {
		verifyFailWhenParseJsonWithout("ad_id");
	}

	@Test
	public void testParseJsonWithoutAdvertisingId() {
		verifyFailWhenParseJsonWithout("advertiser_id");
	}
	
	@Test
	public void testParseJsonWithoutData() {
		verifyFailWhenParseJsonWithout("dat");
	}
	
	@Test
	public void testParseJsonWithoutUrlScheme() {
		verifyFailWhenParseJsonWithout("url_scheme");
	}
	
	@Test
	public void testParseJsonWithoutRedirectUrl() {
		verifyFailWhenParseJsonWithout("redirect_url");
	}
	
	@Test
	public void testParseJsonWithoutCreativeUrl() {
		verifyFailWhenParseJsonWithout("creative_url");
	}

	@Test
	public void testParseJsonWithoutTitle() {
		verifyFailWhenParseJsonWithout("title");
	}
	@Test
	public void testParseJsonWithoutConvType() {
		verifyFailWhenParseJsonWithout("conv_type");	
	}
	
	@Test
	public void testParseJsonWithoutSessionId() {
		verifyFailWhenParseJsonWithout("session_id");
	}

	// Two valid elements must give two models, in the same order as the array.
	@Test
	public void testParseJson() {

		List<JSONObject> itemList = new ArrayList<JSONObject>();
		itemList.add(fixtureItem());
		itemList.add(fixtureItem1());
		String json = fixtureJson(itemList);
		
		try {
			List<ADVSClickURLInfoModel> infoModels = IconInfoModelImpl.parseJson(json);
			assertThat(infoModels.size(), is(2));
			verifyValidInfoModel((IconInfoModelImpl)infoModels.get(0));
			verifyValidInfoModel1((IconInfoModelImpl)infoModels.get(1));
		} catch (JSONException e) {
			// Any JSONException fails the test, since the input is well formed.
			Assert.fail();
		}
		
	}

	// click_time is outside equality, so difClickTime still equals base, while changing
	// advertiser_id or url_scheme breaks it.
	@Test
	public void testEquals() {
	
		IconInfoModelImpl base = createIconInfoModel("aaa", "bbb", 1000);
		IconInfoModelImpl same = createIconInfoModel("aaa", "bbb", 1000);
		IconInfoModelImpl difAdvId = createIconInfoModel("ccc", "bbb", 1000);
		IconInfoModelImpl difUrlScheme = createIconInfoModel("aaa", "ddd", 1000);
		IconInfoModelImpl difClickTime = createIconInfoModel("aaa", "bbb", 2000);
		
		assertThat(base, equalTo(base));
		assertThat(same, equalTo(base));
		assertThat(difAdvId, not(equalTo(base)));
		assertThat(difUrlScheme, not(equalTo(base)));
		assertThat(difClickTime, equalTo(base));
	
	}
	
	
	// Wraps the elements as {"items": [...]}, the shape parseJson reads.
	private String fixtureJson(List<JSONObject> itemList){
		
		JSONArray array = new JSONArray();
		for(JSONObject unit : itemList){
			array.put(unit);
		}
		
		JSONObject json = new JSONObject();
		try {
			json.put("items", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}
	
	private JSONObject fixtureItem(){
		
		JSONObject item = new JSONObject();		
		try {
			item.put("ad_id", ad_id);
			item.put("advertiser_id", advertiser_id);
			item.put("dat", dat);
			item.put("url_scheme", url_scheme);
			item.put("redirect_url", redirect_url);
			item.put("session_id", session_id);
			item.put("creative_url", creative_url);
			item.put("title", title);
			item.put("conv_type", conv_type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return item;	
	}
	// Same as fixtureItem except for ad_id "200" and advertiser_id "xyz", so the two parsed models
	// can be told apart by position.
	private JSONObject fixtureItem1(){
		
		JSONObject item = new JSONObject();		
		try {
			item.put("ad_id", "200");
			item.put("advertiser_id", "xyz");
			item.put("dat", dat);
			item.put("url_scheme", url_scheme);
			item.put("redirect_url", redirect_url);
			item.put("session_id", session_id);
			item.put("creative_url", creative_url);
			item.put("title", title);
			item.put("conv_type", conv_type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return item;	
	}
	
	// Reads the public fields directly rather than through the getters.
	private void verifyValidInfoModel(IconInfoModelImpl infoModel){
		assertThat(infoModel.ad_id, is(ad_id));
		assertThat(infoModel.advertiser_id, is(advertiser_id));
		assertThat(infoModel.dat, is(dat));
		assertThat(infoModel.url_scheme, is(url_scheme));
		assertThat(infoModel.redirect_url, is(redirect_url));
		assertThat(infoModel.session_id, is(session_id));
		assertThat(infoModel.creative_url, is(creative_url));
		assertThat(infoModel.title, is(title));
		assertThat(infoModel.conv_type, is(conv_type));
	}
	private void verifyValidInfoModel1(IconInfoModelImpl infoModel){
		assertThat(infoModel.ad_id, is("200"));
		assertThat(infoModel.advertiser_id, is("xyz"));
		assertThat(infoModel.dat, is(dat));
		assertThat(infoModel.url_scheme, is(url_scheme));
		assertThat(infoModel.redirect_url, is(redirect_url));
		assertThat(infoModel.session_id, is(session_id));
		assertThat(infoModel.creative_url, is(creative_url));
		assertThat(infoModel.title, is(title));
		assertThat(infoModel.conv_type, is(conv_type));
	}
	
	// Removing any one key must drop the only element, giving an empty list. parseJson must not
	// throw here, because it skips missing keys instead of reporting them.
	private void verifyFailWhenParseJsonWithout(String key){
		
		List<JSONObject> itemList = new ArrayList<JSONObject>();
		
		JSONObject item = fixtureItem();
		// remove does nothing for an absent key, so a misspelled key would leave the element
		// intact and the size check would see 1.
		item.remove(key);
		itemList.add(item);
		
		String json = fixtureJson(itemList);
		
		try {
			List<ADVSClickURLInfoModel> infoModels = IconInfoModelImpl.parseJson(json);
			assertThat(infoModels.size(), is(0));
		} catch (JSONException e) {
			Assert.fail();
		}
		
	}
	
	// Sets only the two fields equals uses plus click_time; the rest stay null.
	private IconInfoModelImpl createIconInfoModel(String advId, String urlScheme, long clickTime) {
		IconInfoModelImpl info = new IconInfoModelImpl();
		info.setAdvertiserId(advId);
		info.setUrlScheme(urlScheme);
		info.setClickTime(clickTime);
		return info;
	}
}
