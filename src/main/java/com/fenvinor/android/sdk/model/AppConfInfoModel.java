/*
 * Holds app configuration parsed from a JSON response, with settings for icon ads and wall ads.
 * parseJson reads the APPCONF object from the root and passes that same object to
 * IconAdConf.parseJson and WallAdConf.parseJson, so all keys sit at one level. Every value is read
 * with a strict org.json getter, so a missing or mistyped key throws JSONException and no partial
 * result is returned. DEFAULT carries the field initializer values and, unlike a bare new
 * instance, non-null sub-configs.
 */
package com.fenvinor.android.sdk.model;

import com.fenvinor.android.sdk.constants.ResponseParameterConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfInfoModel {

    /**
     * Shared fallback whose fields keep the initializer values; the static block adds default
     * sub-configs, since construction alone leaves both null.
     */
    public static final AppConfInfoModel DEFAULT = new AppConfInfoModel();

    static {

        DEFAULT.iconAdConf = new IconAdConf();
        DEFAULT.wallAdConf = new WallAdConf();
    }

    private double httpTimeout                  = 60.0;
    private double appconfRetryInterval         = 3.0;

    /**
     * Null until parseJson or the static block sets it, so an instance made only with the
     * constructor returns null from both sub-config getters.
     */
    private IconAdConf iconAdConf               = null;
    private WallAdConf wallAdConf               = null;

    public double getHttpTimeout() {
        return httpTimeout;
    }

    public double getAppconfRetryInterval() {
        return appconfRetryInterval;
    }

    public IconAdConf getIconAdConf() {
        return iconAdConf;
    }

    public WallAdConf getWallAdConf() {
        return wallAdConf;
    }

    public static AppConfInfoModel parseJson(String json) throws JSONException {

        JSONObject jsonRoot = new JSONObject(json);

        // getJSONObject throws JSONException when the key is missing or its value is not an
        // object.
        JSONObject jsonAppConf = jsonRoot.getJSONObject(ResponseParameterConstants.APPCONF);

        // Parsing fills a new instance, so DEFAULT is never changed by it.
        AppConfInfoModel appConf = new AppConfInfoModel();

        appConf.httpTimeout = jsonAppConf.getDouble(ResponseParameterConstants.HTTP_TIMEOUT);
        appConf.appconfRetryInterval = jsonAppConf.getDouble(ResponseParameterConstants.APPCONF_RETRY_INTERVAL);
        // Both sub-configs read their keys from jsonAppConf itself, not from nested objects.
        appConf.iconAdConf = IconAdConf.parseJson(jsonAppConf);
        appConf.wallAdConf = WallAdConf.parseJson(jsonAppConf);

        return appConf;
    }

    public static class IconAdConf {

        private int maxNum                      = 6;
        /**
         * 2 * 60 evaluates to 120.
         */
        private int refreshMax                  = 2 * 60;
        private int refreshMin                  = 30;
        private int refreshDefault              = 30;
        private double width                    = 97.5;
        private double height                   = 97.5;
        private double imgWidth                 = 65;
        private double imgHeight                = 65;
        /**
         * Colors hold the parsed hex value, e.g. 0x000000; transparency is kept separately in
         * textAlpha and textBgAlpha.
         */
        private int textColor                   = 0x000000;
        private double textAlpha                = 1;
        private int textBgColor                 = 0xFFFFFF;
        private double textBgAlpha              = 0;
        private boolean textVisible             = true;
        private double textFontSize             = 10.4;
        private double textWidth                = 65;
        private double textHeight               = 16.9;
        private double textPadding              = 5;
        private boolean textFontAdjustWidth     = true;

        public int getMaxNum() {
            return maxNum;
        }

        public int getRefreshMax() {
            return refreshMax;
        }

        public int getRefreshMin() {
            return refreshMin;
        }

        public int getRefreshDefault() {
            return refreshDefault;
        }

        public double getWidth() {
            return width;
        }

        public double getHeight() {
            return height;
        }

        public double getImgWidth() {
            return imgWidth;
        }

        public double getImgHeight() {
            return imgHeight;
        }

        public int getTextColor() {
            return textColor;
        }

        public double getTextAlpha() {
            return textAlpha;
        }

        public int getTextBgColor() {
            return textBgColor;
        }

        public double getTextBgAlpha() {
            return textBgAlpha;
        }

        public boolean isTextVisible() {
            return textVisible;
        }

        public double getTextFontSize() {
            return textFontSize;
        }

        public double getTextWidth() {
            return textWidth;
        }

        public double getTextHeight() {
            return textHeight;
        }

        public double getTextPadding() {
            return textPadding;
        }

        public boolean isTextFontAdjustWidth() {
            return textFontAdjustWidth;
        }

        static IconAdConf parseJson(JSONObject jsonObject) throws JSONException {

            IconAdConf iconAdConf = new IconAdConf();

            iconAdConf.maxNum = jsonObject.getInt(ResponseParameterConstants.ICONAD_MAX_NUM);
            iconAdConf.refreshMax = jsonObject.getInt(ResponseParameterConstants.ICONAD_REFRESH_MAX);
            iconAdConf.refreshMin = jsonObject.getInt(ResponseParameterConstants.ICONAD_REFRESH_MIN);
            iconAdConf.refreshDefault = jsonObject.getInt(ResponseParameterConstants.ICONAD_REFRESH_DEFAULT);

            iconAdConf.width = jsonObject.getDouble(ResponseParameterConstants.ICONAD_WIDTH);
            iconAdConf.height = jsonObject.getDouble(ResponseParameterConstants.ICONAD_HEIGHT);
            iconAdConf.imgWidth = jsonObject.getDouble(ResponseParameterConstants.ICONAD_IMG_WIDTH);
            iconAdConf.imgHeight = jsonObject.getDouble(ResponseParameterConstants.ICONAD_IMG_HEIGHT);

            String textColorStr = jsonObject.getString(ResponseParameterConstants.ICONAD_TEXT_COLOR);
            // Radix 16 accepts only bare hex digits with an optional sign: "FF8800" gives 0xFF8800
            // (16746496). "#FF8800" throws NumberFormatException, and so does a value above
            // 7FFFFFFF such as "FFFFFFFF". That exception is not a JSONException and passes
            // outside the throws clause.
            iconAdConf.textColor = Integer.parseInt(textColorStr, 16);
            iconAdConf.textAlpha = jsonObject.getDouble(ResponseParameterConstants.ICONAD_TEXT_ALPHA);

            String textBgColorStr = jsonObject.getString(ResponseParameterConstants.ICONAD_TEXT_BG_COLOR);
            iconAdConf.textBgColor = Integer.parseInt(textBgColorStr, 16);
            iconAdConf.textBgAlpha = jsonObject.getDouble(ResponseParameterConstants.ICONAD_TEXT_BG_ALPHA);

            // Only the number 1 means true; 0, 2 or any other integer gives false, and
            // textFontAdjustWidth below follows the same rule.
            iconAdConf.textVisible = jsonObject.getInt(ResponseParameterConstants.ICONAD_TEXT_VISIBLE) == 1;
            iconAdConf.textFontSize = jsonObject.getDouble(ResponseParameterConstants.ICONAD_TEXT_FONT_SIZE);
            iconAdConf.textWidth = jsonObject.getDouble(ResponseParameterConstants.ICONAD_TEXT_WIDTH);
            iconAdConf.textHeight = jsonObject.getDouble(ResponseParameterConstants.ICONAD_TEXT_HEIGHT);
            iconAdConf.textPadding = jsonObject.getDouble(ResponseParameterConstants.ICONAD_TEXT_PADDING);
            iconAdConf.textFontAdjustWidth = jsonObject.getInt(ResponseParameterConstants.ICONAD_TEXT_FONT_ADJUST_WIDTH) == 1;

            return iconAdConf;
        }
    }

    public static class WallAdConf {

        /**
         * Empty until parsed; a parsed value comes straight from the JSON string.
         */
        private String loadingUrl               = "";
        private double refresh                  = 60.0;

        public String getLoadingUrl() {
            return loadingUrl;
        }

        public double getRefresh() {
            return refresh;
        }

        static WallAdConf parseJson(JSONObject jsonObject) throws JSONException {

            WallAdConf wallAdConf = new WallAdConf();

            wallAdConf.loadingUrl = jsonObject.getString(ResponseParameterConstants.WALLAD_LOADING_URL);
            // getDouble also accepts integer JSON numbers, e.g. 60 becomes 60.0.
            wallAdConf.refresh = jsonObject.getDouble(ResponseParameterConstants.WALLAD_REFRESH);

            return wallAdConf;
        }
    }
}
