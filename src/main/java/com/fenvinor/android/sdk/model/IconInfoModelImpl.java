/*
 * Holds the click-URL details of one icon ad and builds a list of them from a JSON response.
 * parseJson reads each element of the "items" array into a new instance through the setters, and
 * keeps only elements that carry every required key. click_time is never read from JSON, so it
 * stays 0 until setClickTime is called. mode derives the measurement mode from conv_type. equals
 * and hashCode both use only advertiser_id and url_scheme, so instances that differ in ad_id,
 * title or click time still compare equal.
 */
package com.fenvinor.android.sdk.model;

import com.fenvinor.android.sdk.constants.RequestParameterConstants;
import com.fenvinor.android.sdk.constants.ResponseParameterConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アイコン広告のクリックに関する情報（クリックURL情報）を管理するクラス。
 */
public class IconInfoModelImpl implements ADVSClickURLInfoModel {

	//アイコンID
	public String ad_id = null;
	//広告主ID
	public String advertiser_id = null;
	//アイコンの内部情報
	public String dat = null;
	//アプリのURLスキーマ
	public String url_scheme = null;
	//リダイレクトURL
	public String redirect_url = null;
	//セッションID
	public String session_id = null;
	//バナーURL
	public String creative_url = null;
	//表示テキスト
	public String title = null;
	//計測タイプ(0:ビーコン計測  1:ID計測)
	public String conv_type = null;
	//クリック時刻
	public long click_time = 0L;
	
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
		return this.redirect_url;
	}
	@Override
	public void setRedirectUrl(String url) {
		this.redirect_url = url;
	}
	
	@Override
	public String session_id() {
		return this.session_id;
	}
	@Override
	public void setSessionId(String session) {
		this.session_id = session;
	}
	
	@Override
	public String conv_type() {
		return this.conv_type;
	}
	@Override
	public void setConvType(String conv_type) {
		this.conv_type = conv_type;
	}
	
	@Override
	public long click_time() {
		return this.click_time;
	}
	@Override
	public void setClickTime(long clickTime) {
		this.click_time = clickTime;
	}
	
	public String creative_url(){
		return creative_url;
	}
	public void setCreativeUrl(String creative) {
		this.creative_url = creative;
	}
	
	public String title(){
		return title;
	}
	public void setTitle(String title){
		this.title = title;
	}


	/**
	 * Returns the beacon mode constant when conv_type matches the app conversion constant, and an
	 * empty string for every other value. conv_type must be set first: equals is called on it, so
	 * a null value throws NullPointerException.
	 */
	@Override
	public String mode() {
		if(conv_type().equals(ResponseParameterConstants.CONV_TYPE_APP)) {
			//ビーコン計測
			return RequestParameterConstants.MODE_BEACON;
		} else {
			//ID計測
			return "";
		}
	}

	/**
	 * Throws JSONException when data is not a JSON object, has no "items" array, or holds an array
	 * element that is not an object. An empty array gives an empty list, and the result keeps the
	 * array's order.
	 */
	public static List<ADVSClickURLInfoModel> parseJson(String data) throws JSONException{
		List<ADVSClickURLInfoModel> infoList = new ArrayList<ADVSClickURLInfoModel>();
		
        JSONObject object = new JSONObject(data);
        JSONArray array = object.getJSONArray("items");
        
        for (int i = 0; i < array.length(); i++) {
            JSONObject unit = array.getJSONObject(i);
    		
            IconInfoModelImpl clickInfo = new IconInfoModelImpl();

            // Each required key is checked before it is read. A missing key drops the whole
            // element through continue, so the half-filled instance is discarded rather than
            // added, and no exception is raised.
            if (!unit.has(ResponseParameterConstants.AD_ID)) {
            	continue;
            }
            clickInfo.setAdId(unit.getString(ResponseParameterConstants.AD_ID));
            
            if (!unit.has(ResponseParameterConstants.ADVERTISER_ID)) {
            	continue;
            }
            clickInfo.setAdvertiserId(unit.getString(ResponseParameterConstants.ADVERTISER_ID));
            
            if (!unit.has(ResponseParameterConstants.DAT)) {
            	continue;
            }
            clickInfo.setDat(unit.getString(ResponseParameterConstants.DAT));
            
            if (!unit.has(ResponseParameterConstants.URL_SCHEME)) {
            	continue;
            } 
            clickInfo.setUrlScheme(unit.getString(ResponseParameterConstants.URL_SCHEME));
           
            if (!unit.has(ResponseParameterConstants.REDIRECT_URL)) {
            	continue;
            }        
            clickInfo.setRedirectUrl(unit.getString(ResponseParameterConstants.REDIRECT_URL));            
            
            if (!unit.has(ResponseParameterConstants.SESSION_ID)) {
            	continue;
            } 
            clickInfo.setSessionId(unit.getString(ResponseParameterConstants.SESSION_ID));

            if (!unit.has(ResponseParameterConstants.CREATIVE_URL)) {
            	continue;
            } 
            clickInfo.setCreativeUrl(unit.getString(ResponseParameterConstants.CREATIVE_URL));
            
            if (!unit.has(ResponseParameterConstants.TITLE)) {
            	continue;
            }
            clickInfo.setTitle(unit.getString(ResponseParameterConstants.TITLE));
            
            if (!unit.has(ResponseParameterConstants.CONV_TYPE)) {
            	continue;
            } 
            clickInfo.setConvType(unit.getString(ResponseParameterConstants.CONV_TYPE));

            // Reached only when all nine keys are present.
            infoList.add(clickInfo);
        }
        
		return infoList;
	}
	

	/**
	 * Built from the simple class name followed by advertiser_id and url_scheme, the same two
	 * fields equals compares, so equal objects get equal hashes. A null field is appended as the
	 * text "null". For example, advertiser "abc" with scheme "testapp:" hashes the string
	 * "IconInfoModelImplabctestapp:".
	 */
	@Override
	public int hashCode() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getSimpleName())
		.append(advertiser_id())
		.append(url_scheme());
		return builder.toString().hashCode();
	}

	/**
	 * Two instances are equal when their advertiser_id values are both null or equal strings, and
	 * their url_scheme values are too. Every other field, click_time included, is ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if(this == o) {
			return true;
		}
		if(!(o instanceof IconInfoModelImpl)) {
			return false;
		}
		
		IconInfoModelImpl another = (IconInfoModelImpl)o;
		if(advertiser_id() == null) {
			if(another.advertiser_id() != null) {
				return false;
			}
		} else if(!advertiser_id().equals(another.advertiser_id())) {
			return false;
		}
		if(url_scheme() == null) {
			if(another.url_scheme() != null) {
				return false;
			}
		} else if(!url_scheme().equals(another.url_scheme())) {
			return false;
		}
		
		return true;
	}
}
