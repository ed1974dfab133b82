/*
 * Builds the request URL strings for the SDK's ad and measurement endpoints. Each public method
 * takes a base Uri.Builder from RequestUrlConstants and appends its own query parameters.
 * appendCommonParameters then adds the audience, media, device and SDK fields before the builder
 * is turned into a string. Uri.Builder percent-encodes every key and value and keeps parameters in
 * the order they are appended, so the order of the calls here fixes the query order, which the
 * unit tests compare character for character.
 */
package com.fenvinor.android.sdk.util;

import android.content.Context;
import android.net.Uri;

import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.constants.CommonParameterConstants;
import com.fenvinor.android.sdk.constants.RequestParameterConstants;
import com.fenvinor.android.sdk.constants.RequestUrlConstants;
import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;

import java.util.Iterator;
import java.util.List;

/**
 * リクエストURLを組み立てる.
 */
public class UrlBuilder {

    /**
     * 広告一覧取得用。
     * @param context Context
     * @return 広告一覧取得用のURL文字列
     */
    public static String adWallUrl(Context context) {
        Uri.Builder builder = RequestUrlConstants.ADVSRequestUrlGettingAd();
        // The endpoint-specific parameter is appended before the common block, so it comes first
        // in the query, as in ?ad_type=0&audience_id=...
        builder.appendQueryParameter(RequestParameterConstants.AD_TYPE, "0");  // 広告一覧取得用の広告タイプ指定
        builder = appendCommonParameters(context, builder);
        return builder.build().toString();
    }

    /**
     * アドアイコン用。
     * @param context Context
     * @param number  最大表示数
     * @param sequence  広告位置
     * @return アドアイコン取得用のURL文字列
     */
    public static String adIconUrl(Context context, int number, int sequence) {
        Uri.Builder builder = RequestUrlConstants.ADVSRequestUrlGettingAd();
        builder.appendQueryParameter(RequestParameterConstants.AD_TYPE, "2");   // アドアイコン用の広告タイプ指定
        // sequence goes in before number even though the method takes number first; the tests
        // expect exactly this order.
        builder.appendQueryParameter(RequestParameterConstants.SEQUENCE, String.valueOf(sequence));
        builder.appendQueryParameter(RequestParameterConstants.NUMBER, String.valueOf(number));
        // appendCommonParameters mutates and returns the same builder, so the reassignment changes
        // nothing, and the common fields always follow the endpoint-specific ones.
        builder = appendCommonParameters(context, builder);
        return builder.build().toString();
    }

    /**
     * アドインストリーム用。
     * @param context Context
     * @param adSpotId アドインストリームパッケージ作成時に生成されるパッケージID
     * @param number  パッケージIDに紐付く広告取得数
     * @param positions 広告の挿入位置のリスト
     * @param sequence 広告をトラバースした際に何番目の広告かを表す値。
     * @return アドインストリーム用のURL
     */
    public static String adInstreamUrl(Context context, String adSpotId, int number, List<Integer> positions, int sequence) {
        Uri.Builder builder = RequestUrlConstants.ADVSRequestUrlGettingAd();
        builder.appendQueryParameter(RequestParameterConstants.AD_TYPE, "5");  // アドインストリーム用の広告タイプ指定
        builder.appendQueryParameter(RequestParameterConstants.ADSPOTID, adSpotId);
        builder.appendQueryParameter(RequestParameterConstants.SEQUENCE, String.valueOf(sequence));
        // number is sent only when positive; zero or a negative count leaves the parameter out
        // instead of sending it.
        if (number > 0) {
            builder.appendQueryParameter(RequestParameterConstants.NUMBER, String.valueOf(number));
        }
        // A null list omits positions entirely, but an empty list still sends positions with an
        // empty value, because join returns an empty string for it. The list 3, 6 becomes 3,6,
        // which the builder encodes as 3%2C6.
        if (positions != null) {
            builder.appendQueryParameter(RequestParameterConstants.POSITIONS, join(positions, ","));
        }
        builder = appendCommonParameters(context, builder);
        return builder.build().toString();
    }

    /**
     * アプリ計測用。
     * @param context Context
     * @return アプリ計測用のURL文字列
     */
    public static String appImpUrl(Context context) {
        Uri.Builder builder = RequestUrlConstants.ADVSRequestUrlAppImp();
        builder = appendCommonParameters(context, builder);
        return builder.build().toString();
    }

    /**
     * Impression 計測用。
     * @param context Context
     * @param item ADVSClickURLInfoModel
     * @return Impression 計測用のURL文字列
     */
    public static String impUrl(Context context, ADVSClickURLInfoModel item) {
        Uri.Builder builder = RequestUrlConstants.ADVSRequestUrlMeasureImp();
        // Model values are passed as they are and the builder encodes them, so a value that is
        // already percent-encoded gets encoded a second time.
        builder.appendQueryParameter(RequestParameterConstants.AD_ID, item.ad_id());         // 広告id
        builder.appendQueryParameter(RequestParameterConstants.DAT, item.dat());           // 広告dat
        builder.appendQueryParameter(RequestParameterConstants.SESSION_ID, item.session_id());         // セッションid
        builder = appendCommonParameters(context, builder);
        return builder.build().toString();
    }

    /**
     * Click 計測用。
     * @param context Context
     * @param item ADVSClickURLInfoModel
     * @return Click 計測用のURL文字列
     */
    public static String clickUrl(Context context, ADVSClickURLInfoModel item) {
        Uri.Builder builder = RequestUrlConstants.ADVSRequestUrlClickEvent();
        builder.appendQueryParameter(RequestParameterConstants.AD_ID, item.ad_id());
        builder.appendQueryParameter(RequestParameterConstants.DAT, item.dat());
        // A redirect value containing %3A and a raw & is sent as %253A and %26, so the whole value
        // stays inside this one parameter and does not start a new one.
        builder.appendQueryParameter(RequestParameterConstants.REDIRECT_URL, item.redirect_url());
        builder.appendQueryParameter(RequestParameterConstants.SESSION_ID, item.session_id());
        builder.appendQueryParameter(RequestParameterConstants.MODE, item.mode());
        builder = appendCommonParameters(context, builder);
        return builder.build().toString();
    }

    /**
     * CV 計測用。
     * @param context Context
     * @param item ADVSClickURLInfoModel
     * @return CV 計測用のURL文字列
     */
    public static String convUrl(Context context, ADVSClickURLInfoModel item) {
        Uri.Builder builder = RequestUrlConstants.ADVSRequestUrlConversion();
        // Only advertiser_id and session_id come from the model here; unlike the impression and
        // click URLs, ad_id and dat are not sent.
        builder.appendQueryParameter(RequestParameterConstants.ADVERTISER_ID, item.advertiser_id());
        builder.appendQueryParameter(RequestParameterConstants.SESSION_ID, item.session_id());
        builder = appendCommonParameters(context, builder);
        return builder.build().toString();
    }

    /**
     * 設定ファイル取得用。
     * @param context Context
     * @return 設定ファイル取得用のURL文字列
     */
    public static String appconfUrl(Context context) {
        Uri.Builder builder = RequestUrlConstants.ADVSRequestURLAppConfInfo();
        builder = appendCommonParameters(context, builder);
        return builder.build().toString();
    }

    // APIとSDKの共通パラメータを付与する
    private static Uri.Builder appendCommonParameters(Context context, Uri.Builder builder) {
        // The nine common fields are always appended in this fixed order after each endpoint's own
        // fields; reordering them changes every generated URL string.
        builder.appendQueryParameter(CommonParameterConstants.AUDIENCE_ID, UserSetting.audienceId(context));
        builder.appendQueryParameter(CommonParameterConstants.AUDIENCE_TYPE, UserSetting.audienceType(context));
        builder.appendQueryParameter(CommonParameterConstants.MEDIA_ID, AppDavis.getMediaId());
        builder.appendQueryParameter(CommonParameterConstants.OS, DeviceInfo.osName());
        builder.appendQueryParameter(CommonParameterConstants.OS_VERSION, DeviceInfo.osVersion());
        builder.appendQueryParameter(CommonParameterConstants.DEVICE, DeviceInfo.deviceName());
        builder.appendQueryParameter(CommonParameterConstants.LANGUAGE, DeviceInfo.language());
        builder.appendQueryParameter(CommonParameterConstants.COUNTRY, DeviceInfo.country());
        builder.appendQueryParameter(CommonParameterConstants.SDK_VERSION, CommonParameterConstants.SDK_VERSION_CODE);
        return builder;
    }

    // カンマ区切りで連結する
    private static String join(List<Integer> s, String delimiter) {
        // Null and empty both yield an empty string, so iter.next() below is only reached when
        // there is at least one element.
        if (s == null || s.isEmpty()) {
            return "";
        }
        Iterator<Integer> iter = s.iterator();
        // Starting with the first element and putting the delimiter before each later one avoids a
        // trailing comma, so 3, 6, 9 gives 3,6,9.
        StringBuilder builder = new StringBuilder(String.valueOf(iter.next()));
        while(iter.hasNext())
        {
            builder.append(delimiter).append(String.valueOf(iter.next()));
        }
        return builder.toString();
    }

}
