/*
 * Holds one in-stream ad as the ad server sent it: the click and conversion fields read through
 * ADVSClickURLInfoModel, and the display fields read through ADVSInstreamInfoModel. parseJson
 * builds these objects from a response and gives every ad of one response the same visual format.
 * The fields are public and can also be reached through getters and setters. Equality rests on
 * advertiser and URL scheme alone, which matters wherever ads are kept in sets or compared.
 */
package com.fenvinor.android.sdk.model;

import com.fenvinor.android.sdk.R;
import com.fenvinor.android.sdk.constants.RequestParameterConstants;
import com.fenvinor.android.sdk.constants.ResponseParameterConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * インストリーム広告の情報（クリックURL情報と表示内容）を管理するクラス。
 */
public class InstreamInfoModelImpl implements ADVSClickURLInfoModel, ADVSInstreamInfoModel {

	/**
	 * The row layout of each "visual_format", by its number: thumbnail_middle, thumbnail_small,
	 * landscape_photo, photo_bottom, photo_middle, text_only, web.
	 */
	public static final int[] VISUAL_FORMAT_LAYOUTS = {
		R.layout.appdavis_instream_internal_ad_view_thumbnail_middle,
		R.layout.appdavis_instream_internal_ad_view_thumbnail_small,
		R.layout.appdavis_instream_internal_ad_view_landscape_photo,
		R.layout.appdavis_instream_internal_ad_view_photo_bottom,
		R.layout.appdavis_instream_internal_ad_view_photo_middle,
		R.layout.appdavis_instream_internal_ad_view_text_only,
		R.layout.appdavis_instream_internal_ad_view_web,
	};

	//広告ID
	public String ad_id = null;
	//広告主ID
	public String advertiser_id = null;
	//広告の内部情報
	public String dat = null;
	//アプリのURLスキーマ
	public String url_scheme = null;
	//リダイレクトURL
	public String redirect_url = null;
	//セッションID
	public String session_id = null;
	//計測タイプ(0:ビーコン計測  1:ID計測)
	public String conv_type = null;
	//クリック時刻
	public long click_time = 0L;
	//表示テキスト
	public String title = null;
	//説明文
	public String content = null;
	//バナーURL
	public String creative_url = null;
	//アイコンURL
	public String icon_creative_url = null;
	//リスト内の位置
	public int position = 0;
	//表示形式 (VISUAL_FORMAT_LAYOUTSの添字)
	public int visual_format = 0;
	//Web広告のHTMLとサイズ
	public String html = null;
	/**
	 * 0 when the response omits the size.
	 */
	public double width = 0;
	public double height = 0;

	@Override
	public String ad_id() {
		return ad_id;
	}
	@Override
	public void setAdId(String ad) {
		this.ad_id = ad;
	}

	@Override
	public String advertiser_id() {
		return advertiser_id;
	}
	@Override
	public void setAdvertiserId(String advertiser) {
		this.advertiser_id = advertiser;
	}

	@Override
	public String dat() {
		return dat;
	}
	@Override
	public void setDat(String dat) {
		this.dat = dat;
	}

	@Override
	public String url_scheme() {
		return url_scheme;
	}
	@Override
	public void setUrlScheme(String scheme) {
		this.url_scheme = scheme;
	}

	@Override
	public String redirect_url() {
		return redirect_url;
	}
	@Override
	public void setRedirectUrl(String url) {
		this.redirect_url = url;
	}

	@Override
	public String session_id() {
		return session_id;
	}
	@Override
	public void setSessionId(String session) {
		this.session_id = session;
	}

	@Override
	public String conv_type() {
		return conv_type;
	}
	@Override
	public void setConvType(String conv_type) {
		this.conv_type = conv_type;
	}

	@Override
	public long click_time() {
		return click_time;
	}
	/**
	 * parseJson never sets click_time, so it stays 0 until this is called.
	 */
	@Override
	public void setClickTime(long clickTime) {
		this.click_time = clickTime;
	}

	@Override
	public String mode() {
		// conv_type must not be null here; parseJson always stores a string, because optString
		// gives an empty one for a missing key.
		if (conv_type().equals(ResponseParameterConstants.CONV_TYPE_APP)) {
			//ビーコン計測
			return RequestParameterConstants.MODE_BEACON;
		} else {
			//ID計測
			return "";
		}
	}

	@Override
	public String title() {
		return title;
	}

	@Override
	public String content() {
		return content;
	}

	@Override
	public int position() {
		return position;
	}
	/**
	 * Unlike the other setters, this one overrides nothing; setting the public field works the
	 * same.
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public String creative_url() {
		return creative_url;
	}

	@Override
	public String icon_creative_url() {
		return icon_creative_url;
	}

	/**
	 * html, width, height and visualFormat belong to neither interface, so callers need this
	 * class, as the cast in InstreamAdAdapterImpl shows.
	 */
	public String html() {
		return html;
	}

	public double width() {
		return width;
	}

	public double height() {
		return height;
	}

	/**
	 * The layout id of this ad's row.
	 */
	public int visualFormat() {
		// The index is in range for every parsed ad, since parseJson stores only 0 up to the
		// length minus 1; example: 2 gives the landscape_photo layout.
		return VISUAL_FORMAT_LAYOUTS[visual_format];
	}

	/**
	 * Parses {"visual_format":n,"items":[...]}. Unlike the icon parser it keeps an item that lacks a
	 * key: a missing text reads as "" (so a missing image URL skips that image), a missing number as
	 * 0. A missing or unknown visual_format means format 0. A missing "items" array throws.
	 */
	public static List<InstreamInfoModelImpl> parseJson(String data) throws JSONException {
		List<InstreamInfoModelImpl> infoList = new ArrayList<InstreamInfoModelImpl>();

		JSONObject object = new JSONObject(data);
		// optInt also turns a value that is not numeric into 0.
		int visualFormat = object.optInt(ResponseParameterConstants.VISUAL_FORMAT, 0);
		// Example: 7 or -1 falls back to 0. The bound is the array's length, so appending a layout
		// widens the range and adds one ad view type in InstreamAdAdapterImpl.
		if (visualFormat < 0 || visualFormat >= VISUAL_FORMAT_LAYOUTS.length) {
			visualFormat = 0;
		}
		JSONArray array = object.getJSONArray("items");

		for (int i = 0; i < array.length(); i++) {
			// An element that is not an object throws, so one bad item fails the whole response.
			JSONObject unit = array.getJSONObject(i);
			InstreamInfoModelImpl info = new InstreamInfoModelImpl();
			// Every text field is non-null after this, which mode relies on.
			info.ad_id = unit.optString(ResponseParameterConstants.AD_ID);
			info.advertiser_id = unit.optString(ResponseParameterConstants.ADVERTISER_ID);
			info.dat = unit.optString(ResponseParameterConstants.DAT);
			info.url_scheme = unit.optString(ResponseParameterConstants.URL_SCHEME);
			info.redirect_url = unit.optString(ResponseParameterConstants.REDIRECT_URL);
			info.session_id = unit.optString(ResponseParameterConstants.SESSION_ID);
			info.conv_type = unit.optString(ResponseParameterConstants.CONV_TYPE);
			info.title = unit.optString(ResponseParameterConstants.TITLE);
			info.content = unit.optString(ResponseParameterConstants.CONTENT);
			info.creative_url = unit.optString(ResponseParameterConstants.CREATIVE_URL);
			info.icon_creative_url = unit.optString(ResponseParameterConstants.ICON_CREATIVE_URL);
			info.position = unit.optInt(ResponseParameterConstants.POSITION, 0);
			info.html = unit.optString(ResponseParameterConstants.HTML);
			info.width = unit.optDouble(ResponseParameterConstants.WIDTH, 0);
			info.height = unit.optDouble(ResponseParameterConstants.HEIGHT, 0);
			// The format belongs to the response, not to the item: all items share it.
			info.visual_format = visualFormat;
			infoList.add(info);
		}

		return infoList;
	}

	/**
	 * Like the other models, only advertiser_id and url_scheme take part in hashCode and equals.
	 */
	@Override
	public int hashCode() {
		StringBuilder builder = new StringBuilder();
		// Nulls are appended as the text null. Example: advertiser 100 and scheme com.example.app
		// hash as the string InstreamInfoModelImpl100com.example.app.
		builder.append(this.getClass().getSimpleName())
		.append(advertiser_id())
		.append(url_scheme());
		return builder.toString().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Two ads with the same advertiser and scheme are equal even when their ad_id, session or
		// position differ.
		if (!(o instanceof InstreamInfoModelImpl)) {
			return false;
		}

		InstreamInfoModelImpl another = (InstreamInfoModelImpl) o;
		// Two nulls count as equal here, as they do for url_scheme below.
		if (advertiser_id() == null) {
			if (another.advertiser_id() != null) {
				return false;
			}
		} else if (!advertiser_id().equals(another.advertiser_id())) {
			return false;
		}
		if (url_scheme() == null) {
			if (another.url_scheme() != null) {
				return false;
			}
		} else if (!url_scheme().equals(another.url_scheme())) {
			return false;
		}

		return true;
	}
}
