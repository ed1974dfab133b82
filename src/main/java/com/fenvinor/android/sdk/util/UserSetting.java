package com.fenvinor.android.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

/**
 * @class UserSetting
 * @brief ユーザー設定.
 */
public class UserSetting {

    /**
     * Preferences
     */
    private static final String PREFS_NAME  = "com.fenvinor.android.sdk_preferences.xml";
    /**
     * Advertising ID
     */
    private static final String ADVERTISING_ID = "advertising_id";
    /**
     * UUID
     */
    private static final String UUID = "uuid";

    /** Audience Type: Advertising ID */
    private static final int AUDIENCE_TYPE_ADID = 0;
    /** Audience Type: UUID */
    private static final int AUDIENCE_TYPE_UUID = 1;


    /**
     * Advertising ID<br/>
     * @param Context context
     * @return String advertisingId
     */
    public static String advertisingId(Context context) {
        // Returns null when no Advertising ID has been stored.
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getString(ADVERTISING_ID, null);
    }

    /**
     * Advertising ID登録<br/>
     * @param Context context
     * @param String advertisingId
     */
    public static void setAdvertisingId(Context context, String advertisingId) {
        // An empty or null id is ignored, so this method never clears a stored Advertising ID. A
        // later non-empty value does overwrite it.
        if (TextUtils.isEmpty(advertisingId)) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(ADVERTISING_ID, advertisingId).commit();
    }

    /**
     * UUID<br/>
     * @param Context context
     * @return String uuId
     */
    public static String uuId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getString(UUID, null);
    }

    /**
     * UUID登録<br/>
     * 既に登録済みの場合は上書きしない<br/>
     * @param Context context
     * @param String uuId
     */
    public static void setUUId(Context context, String uuId) {
        // Once a UUID is stored it is kept. Later calls leave it unchanged, even when they pass a
        // different value.
        if (!TextUtils.isEmpty(UserSetting.uuId(context))) {
            return;
        }
        if (TextUtils.isEmpty(uuId)) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(UUID, uuId).commit();
    }

    /**
     * Audience ID<br/>
     * Advertising ID（存在すれば）をBase64化して返す、存在しなければUUIDをBase64化して返す<br/>
     * @param Context context
     * @return String audienceId
     */
    public static String audienceId(Context context) {
        String advertisingId = UserSetting.advertisingId(context);
        if(!TextUtils.isEmpty(advertisingId)){
            // Base64.DEFAULT ends the output with a line break, so the returned id carries a
            // trailing newline. getBytes() uses the platform default charset.
            return Base64.encodeToString(advertisingId.getBytes(), Base64.DEFAULT);
        }

        String uuId = UserSetting.uuId(context);
        if(!TextUtils.isEmpty(uuId)){
            return Base64.encodeToString(uuId.getBytes(), Base64.DEFAULT);
        }

        // Null when neither id is stored. audienceType uses the same precedence, so for the same
        // stored values the two results describe the same id.
        return null;
    }

    /**
     * Audience Type<br/>
     * Advertising IDが存在すればその種別、存在しなければUUIDの種別が返る<br/>
     * @param Context context
     * @return String audienceType
     */
    public static String audienceType(Context context) {
        // Keep these checks in the same order as in audienceId, or the type would not match the
        // encoded id.
        String advertisingId = UserSetting.advertisingId(context);
        if(!TextUtils.isEmpty(advertisingId)){
            return String.valueOf(AUDIENCE_TYPE_ADID);
        }

        String uuId = UserSetting.uuId(context);
        if(!TextUtils.isEmpty(uuId)){
            return String.valueOf(AUDIENCE_TYPE_UUID);
        }

        return null;
    }

}
