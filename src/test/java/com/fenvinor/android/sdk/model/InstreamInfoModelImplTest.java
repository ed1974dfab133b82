/*
 * Robolectric unit tests for InstreamInfoModelImpl.parseJson and for its equals. fixtureJson wraps
 * item objects from the fixtureItem helpers in an "items" array and can add a top-level
 * "visual_format" id. Each test parses that string and checks the models field by field through
 * the verifyValidInfoModel helpers. The missing-key tests strip one key from the baseline item and
 * expect the parser to still return one model. The visual-format tests check that each numeric id
 * from 0 to 6 yields a specific layout resource.
 */
package com.fenvinor.android.sdk.model;

import com.fenvinor.android.sdk.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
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

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@PowerMockIgnore({ "org.robolectric.*", "android.*", "org.json.*" })
public class InstreamInfoModelImplTest {

    // Shared fixture values. The verify helpers compare parsed results against these same fields,
    // so changing one here changes both the input and the expected output.
    private String ad_id = "100";
    private String advertiser_id = "abc";
    private String dat = "def";
    private String url_scheme = "testapp:";
    // Stays URL-encoded. verifyValidInfoModel compares the parsed value to this exact string, so
    // the parser must pass it through unchanged.
    private String redirect_url = "https%3A%2F%2Fitunes.apple.com%2Fjp%2Fapp%2Fdiaorisuta-by-gree-guri%2Fid465588102%3Fmt%3D8%26uo%3D4&session_id=abcdefg1234567";
    private String session_id = "ghi";
    private String creative_url = "https%3A%2F%2Fimages%2Eexample%2Fprofile%5Fimages%2F1000000000%2Fsample%2Epng";
    private String icon_creative_url = "https%3A%2F%2Fimages%2Eexample%2Fprofile%5Fimages%2F1000000000%2Fsample%2Epng";
    private String title = "testapp";
    private String content = "description";
    // Sent as a JSON string, not a number, and expected back as the same string.
    private String conv_type = "1";
    // Stored in the JSON as an int and compared against position() as a boxed Integer.
    private int position = 3;
    private String html = "<html></html>";
    private double width = 300.0;
    private double height = 150.0;

    // Numeric ids sent as the top-level visual_format value. Each one pairs with the layout
    // resource below that has the same suffix.
    private int visualFormatIdForThumnailMiddle = 0;
    private int visualFormatIdForThumnailSmall = 1;
    private int visualFormatIdForLandscapePhoto = 2;
    private int visualFormatIdForPhotoBottom = 3;
    private int visualFormatIdForPhotoMiddle = 4;
    private int visualFormatIdForTextOnly = 5;
    private int visualFormatIdForWebView = 6;

    // Expected return values of visualFormat(): the parsed model exposes a layout resource id, not
    // the numeric format id it received.
    private int layoutIdForThumnailMiddle = R.layout.appdavis_instream_internal_ad_view_thumbnail_middle;
    private int layoutIdForThumnailSmall = R.layout.appdavis_instream_internal_ad_view_thumbnail_small;
    private int layoutIdForLandscapePhoto = R.layout.appdavis_instream_internal_ad_view_landscape_photo;
    private int layoutIdForPhotoBottom = R.layout.appdavis_instream_internal_ad_view_photo_bottom;
    private int layoutIdForPhotoMiddle = R.layout.appdavis_instream_internal_ad_view_photo_middle;
    private int layoutIdForTextOnly = R.layout.appdavis_instream_internal_ad_view_text_only;
    private int layoutIdForWebView = R.layout.appdavis_instream_internal_ad_view_web;

    // Brings in PowerMock through a rule, because the runner slot is already taken by Robolectric
    // in @RunWith.
    @Rule
    public PowerMockRule rule = new PowerMockRule();

    @Before
    public void setup() {
        // Sends Robolectric's shadowed android.util.Log output to standard out, so log lines show
        // up in the test console.
        ShadowLog.stream = System.out; 
    }

    @After
    public void teardown() {

    }

    @Test
    public void testParseJsonWithoutAdId() {
        // Each test of this kind removes one key from an otherwise complete item.
        // verifyFailWhenParseJsonWithout describes what is asserted.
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
    public void testParseJsonWithoutIconCreativeUrl() {
        verifyFailWhenParseJsonWithout("icon_creative_url");
    }

    @Test
    public void testParseJsonWithoutTitle() {
        verifyFailWhenParseJsonWithout("title");
    }

    @Test
    public void testParseJsonWithoutContent() {
        // The content field is sent under the key "description", so that is the key removed here.
        verifyFailWhenParseJsonWithout("description");
    }

    @Test
    public void testParseJsonWithoutPosition() {
        verifyFailWhenParseJsonWithout("position");
    }

    @Test
    public void testParseJsonWithoutHtml() {
        verifyFailWhenParseJsonWithout("html");
    }

    @Test
    public void testParseJsonWithoutWidth() {
        verifyFailWhenParseJsonWithout("width");
    }

    @Test
    public void testParseJsonWithoutHeight() {
        verifyFailWhenParseJsonWithout("height");
    }

    @Test
    public void testParseJsonWithoutConvType() {
        verifyFailWhenParseJsonWithout("conv_type");
    }

    @Test
    public void testParseJsonWithoutSessionId() {
        verifyFailWhenParseJsonWithout("session_id");
    }

    @Test
    public void testParseJsonWithoutVisualFormat() {
        // Uses the same two items as testParseJson but sends no visual_format. The helpers still
        // expect the thumbnail-middle layout, so a missing id must resolve to the same layout as
        // id 0.
        List<JSONObject> itemList = new ArrayList<JSONObject>();
        itemList.add(fixtureItem());
        itemList.add(fixtureItem1());
        String json = fixtureJson(itemList, true, 0);

        try {
            List<? extends ADVSClickURLInfoModel> infoModels = InstreamInfoModelImpl.parseJson(json);

            // The parsed list must follow the array order: item 0 carries ad_id "100" and
            // advertiser "abc", item 1 carries "200" and "xyz".
            assertThat(infoModels.size(), is(2));
            verifyValidInfoModel((InstreamInfoModelImpl)infoModels.get(0));
            verifyValidInfoModel1((InstreamInfoModelImpl)infoModels.get(1));
        } catch (JSONException e) {
            fail();
        }
    }

    @Test
    public void testParseJson() {
        List<JSONObject> itemList = new ArrayList<JSONObject>();
        itemList.add(fixtureItem());
        itemList.add(fixtureItem1());
        String json = fixtureJson(itemList, false, visualFormatIdForThumnailMiddle);

        try {
            List<? extends ADVSClickURLInfoModel> infoModels = InstreamInfoModelImpl.parseJson(json);

            assertThat(infoModels.size(), is(2));
            verifyValidInfoModel((InstreamInfoModelImpl)infoModels.get(0));
            verifyValidInfoModel1((InstreamInfoModelImpl)infoModels.get(1));
        } catch (JSONException e) {
            fail();
        }
    }

    @Test
    public void testParseJsonForWebView() {
        List<JSONObject> itemList = new ArrayList<JSONObject>();
        itemList.add(fixtureItem2());
        // Only fixtureItem2 carries html, width and height, and only verifyValidInfoModel2 checks
        // them, here with format id 6.
        String json = fixtureJson(itemList, false, visualFormatIdForWebView);

        try {
            List<? extends ADVSClickURLInfoModel> infoModels = InstreamInfoModelImpl.parseJson(json);

            assertThat(infoModels.size(), is(1));
            verifyValidInfoModel2((InstreamInfoModelImpl)infoModels.get(0));
        } catch (JSONException e) {
            fail();
        }
    }

    @Test
    public void testEquals() {
        // Only advertiser id, URL scheme and click time are set; every other field keeps its
        // default.
        InstreamInfoModelImpl baseInfo = createInstreamInfoModel("aaa", "bbb", 1000l);

        InstreamInfoModelImpl sameInfo = createInstreamInfoModel("aaa", "bbb", 1000l);
        InstreamInfoModelImpl differentAdvIdInfo = createInstreamInfoModel("ccc", "bbb", 1000l);
        InstreamInfoModelImpl differentUrlSchemeInfo = createInstreamInfoModel("aaa", "ddd", 1000l);
        InstreamInfoModelImpl differentClickTimeInfo = createInstreamInfoModel("aaa", "bbb", 2000l);

        assertThat(baseInfo, equalTo(baseInfo));
        assertThat(sameInfo, equalTo(baseInfo));
        assertThat(differentAdvIdInfo, not(equalTo(baseInfo)));
        assertThat(differentUrlSchemeInfo, not(equalTo(baseInfo)));
        // Click time 2000 against 1000 still compares equal, so equality ignores click_time and
        // rests on advertiser id and URL scheme alone.
        assertThat(differentClickTimeInfo, equalTo(baseInfo));
    }

    @Test
    public void testVisualFormatForThumnailMiddle() {
        verifyValidVisualFormat(visualFormatIdForThumnailMiddle, layoutIdForThumnailMiddle);
    }

    @Test
    public void testVisualFormatForThumnailSmall() {
        verifyValidVisualFormat(visualFormatIdForThumnailSmall, layoutIdForThumnailSmall);
    }

    @Test
    public void testVisualFormatForLandscapePhoto() {
        verifyValidVisualFormat(visualFormatIdForLandscapePhoto, layoutIdForLandscapePhoto);
    }

    @Test
    public void testVisualFormatForPhotoBottom() {
        verifyValidVisualFormat(visualFormatIdForPhotoBottom, layoutIdForPhotoBottom);
    }

    @Test
    public void testVisualFormatForPhotoMiddle() {
        verifyValidVisualFormat(visualFormatIdForPhotoMiddle, layoutIdForPhotoMiddle);
    }

    @Test
    public void testVisualFormatForTextOnly() {
        verifyValidVisualFormat(visualFormatIdForTextOnly, layoutIdForTextOnly);
    }

    @Test
    public void testVisualFormatForWebView() {
        verifyValidVisualFormat(visualFormatIdForWebView, layoutIdForWebView);
    }

    // A caught JSONException is only printed. A failed put would therefore yield JSON that lacks
    // that key instead of raising a test error.
    private String fixtureJson(List<JSONObject> itemList, Boolean excludedVisualFormatId, int visualFormatId) {
        JSONArray items = new JSONArray();
        for (JSONObject item : itemList) {
            items.put(item);
        }

        JSONObject json = new JSONObject();

        try {
            json.put("items", items);
            // A true flag leaves the visual_format key out entirely, which is a different input
            // from sending id 0.
            if (excludedVisualFormatId == false) {
                json.put("visual_format", visualFormatId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    // Builds the baseline item from the instance fields. It has no html, width or height keys.
    private JSONObject fixtureItem() {
        JSONObject item = new JSONObject();

        try {
            item.put("ad_id", this.ad_id);
            item.put("advertiser_id", this.advertiser_id);
            item.put("dat", this.dat);
            item.put("url_scheme", this.url_scheme);
            item.put("redirect_url", this.redirect_url);
            item.put("session_id", this.session_id);
            item.put("creative_url", this.creative_url);
            item.put("icon_creative_url", this.icon_creative_url);
            item.put("title", this.title);
            item.put("description", this.content);
            item.put("position", this.position);
            item.put("conv_type", this.conv_type);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return item;
    }

    // Differs from fixtureItem only in ad_id "200" and advertiser_id "xyz", so the two parsed
    // models can be told apart by position.
    private JSONObject fixtureItem1() {
        JSONObject item = new JSONObject();

        try {
            item.put("ad_id", "200");
            item.put("advertiser_id", "xyz");
            item.put("dat", this.dat);
            item.put("url_scheme", this.url_scheme);
            item.put("redirect_url", this.redirect_url);
            item.put("session_id", this.session_id);
            item.put("creative_url", this.creative_url);
            item.put("icon_creative_url", this.icon_creative_url);
            item.put("title", this.title);
            item.put("description", this.content);
            item.put("position", this.position);
            item.put("conv_type", this.conv_type);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return item;
    }

    // Adds html, width and height on top of the baseline keys for the web view format. Width and
    // height go in as doubles.
    private JSONObject fixtureItem2() {
        JSONObject item = new JSONObject();

        try {
            item.put("ad_id", "300");
            item.put("advertiser_id", "abc");
            item.put("dat", this.dat);
            item.put("url_scheme", this.url_scheme);
            item.put("redirect_url", this.redirect_url);
            item.put("session_id", this.session_id);
            item.put("creative_url", this.creative_url);
            item.put("icon_creative_url", this.icon_creative_url);
            item.put("title", this.title);
            item.put("description", this.content);
            item.put("position", this.position);
            item.put("conv_type", this.conv_type);
            item.put("html", this.html);
            item.put("width", this.width);
            item.put("height", this.height);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return item;
    }

    private void verifyValidInfoModel(InstreamInfoModelImpl infoModel) {
        assertThat(infoModel.ad_id(), is(this.ad_id));
        assertThat(infoModel.advertiser_id(), is(this.advertiser_id));
        assertThat(infoModel.dat(), is(this.dat));
        assertThat(infoModel.url_scheme(), is(this.url_scheme));
        assertThat(infoModel.redirect_url(), is(this.redirect_url));
        assertThat(infoModel.session_id(), is(this.session_id));
        assertThat(infoModel.creative_url(), is(this.creative_url));
        assertThat(infoModel.icon_creative_url(), is(this.icon_creative_url));
        assertThat(infoModel.title(), is(this.title));
        assertThat(infoModel.content(), is(this.content));
        assertThat(infoModel.position(), is(this.position));
        // This holds only when visual_format is 0 or absent; the list tests send one of those two
        // inputs.
        assertThat(infoModel.visualFormat(), is(this.layoutIdForThumnailMiddle));
        assertThat(infoModel.conv_type(), is(this.conv_type));
    }

    private void verifyValidInfoModel1(InstreamInfoModelImpl infoModel) {
        assertThat(infoModel.ad_id(), is("200"));
        assertThat(infoModel.advertiser_id(), is("xyz"));
        assertThat(infoModel.dat(), is(this.dat));
        assertThat(infoModel.url_scheme(), is(this.url_scheme));
        assertThat(infoModel.redirect_url(), is(this.redirect_url));
        assertThat(infoModel.session_id(), is(this.session_id));
        assertThat(infoModel.creative_url(), is(this.creative_url));
        assertThat(infoModel.icon_creative_url(), is(this.icon_creative_url));
        assertThat(infoModel.title(), is(this.title));
        assertThat(infoModel.content(), is(this.content));
        assertThat(infoModel.position(), is(this.position));
        assertThat(infoModel.visualFormat(), is(this.layoutIdForThumnailMiddle));
        assertThat(infoModel.conv_type(), is(this.conv_type));
    }

    private void verifyValidInfoModel2(InstreamInfoModelImpl infoModel) {
        assertThat(infoModel.ad_id(), is("300"));
        assertThat(infoModel.advertiser_id(), is("abc"));
        assertThat(infoModel.dat(), is(this.dat));
        assertThat(infoModel.url_scheme(), is(this.url_scheme));
        assertThat(infoModel.redirect_url(), is(this.redirect_url));
        assertThat(infoModel.session_id(), is(this.session_id));
        assertThat(infoModel.creative_url(), is(this.creative_url));
        assertThat(infoModel.icon_creative_url(), is(this.icon_creative_url));
        assertThat(infoModel.title(), is(this.title));
        assertThat(infoModel.content(), is(this.content));
        assertThat(infoModel.position(), is(this.position));
        assertThat(infoModel.visualFormat(), is(this.layoutIdForWebView));
        assertThat(infoModel.conv_type(), is(this.conv_type));
        assertThat(infoModel.html(), is(this.html));
        // is() compares boxed Double values here, so 300.0 and 150.0 must come back exactly.
        assertThat(infoModel.width(), is(this.width));
        assertThat(infoModel.height(), is(this.height));
    }

    // Removes the named key from a fresh fixtureItem and parses the result. The check is that
    // parsing succeeds with exactly one model, and a JSONException fails the test. A passing test
    // therefore shows the parser keeps the item even without that key.
    private void verifyFailWhenParseJsonWithout(String excluded) {
        List<JSONObject> itemList = new ArrayList<JSONObject>();
        JSONObject item = fixtureItem();
        String json;

        if (excluded.equals("visual_format")) {
            itemList.add(item);
            json = fixtureJson(itemList, true, visualFormatIdForThumnailMiddle);
        } else {
            // JSONObject.remove does nothing for a key the item lacks. As a result, the html,
            // width and height cases parse a complete baseline item.
            item.remove(excluded);
            itemList.add(item);
            json = fixtureJson(itemList, false, visualFormatIdForThumnailMiddle);
        }

        try {
            List<? extends ADVSClickURLInfoModel> infoModels = InstreamInfoModelImpl.parseJson(json);
            assertThat(infoModels.size(), is(1));
        } catch (JSONException e) {
            fail();
        }
    }

    private InstreamInfoModelImpl createInstreamInfoModel(String advId, String urlScheme, long clickTime) {
        InstreamInfoModelImpl info = new InstreamInfoModelImpl();

        info.setAdvertiserId(advId);
        info.setUrlScheme(urlScheme);
        info.setClickTime(clickTime);

        return info;
    }

    // Parses one baseline item with the given visual_format id and checks only visualFormat(). If
    // the parser returns an empty list, get(0) throws IndexOutOfBoundsException, which also fails
    // the test.
    private void verifyValidVisualFormat(int visualFormatId, int layoutId) {
        List<JSONObject> itemList = new ArrayList<JSONObject>();
        itemList.add(fixtureItem());
        String json = fixtureJson(itemList, false, visualFormatId);

        try {
            List<? extends ADVSClickURLInfoModel> infoModels = InstreamInfoModelImpl.parseJson(json);
            InstreamInfoModelImpl infoModel = (InstreamInfoModelImpl)infoModels.get(0);

            assertThat(infoModel.visualFormat(), is(layoutId));
        } catch (JSONException e) {
            fail();
        }
    }
}
