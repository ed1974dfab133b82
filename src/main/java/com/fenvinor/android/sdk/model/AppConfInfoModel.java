package com.fenvinor.android.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App settings parsed from the "appconf" object. The field initializers are the fallback values
 * that DEFAULT carries.
 */
public class AppConfInfoModel {

    /**
     * A new instance has null icon and wall settings. The static block below fills them for
     * DEFAULT only, and it must stay after this line because it refers to DEFAULT.
     */
    public static final AppConfInfoModel DEFAULT = new AppConfInfoModel();

    static {

        DEFAULT.iconAdConf = new IconAdConf();
        DEFAULT.wallAdConf = new WallAdConf();
    }

    private double httpTimeout                  = 60.0;
    private double appconfRetryInterval         = 3.0;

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

    /**
     * Every key is required: a missing one throws JSONException, and no default is used in its
     * place. Icon and wall settings are both read from the same flat appconf object, not from
     * nested ones.
     */
    public static AppConfInfoModel parseJson(String json) throws JSONException {

        JSONObject jsonRoot = new JSONObject(json);

        JSONObject jsonAppConf = jsonRoot.getJSONObject("appconf");

        AppConfInfoModel appConf = new AppConfInfoModel();

        appConf.httpTimeout = jsonAppConf.getDouble("http_timeout");
        appConf.appconfRetryInterval = jsonAppConf.getDouble("appconf_retry_interval");
        appConf.iconAdConf = IconAdConf.parseJson(jsonAppConf);
        appConf.wallAdConf = WallAdConf.parseJson(jsonAppConf);

        return appConf;
    }

    public static class IconAdConf {

        private int maxNum                      = 6;
        /**
         * 120.
         */
        private int refreshMax                  = 2 * 60;
        private int refreshMin                  = 30;
        private int refreshDefault              = 30;
        private double width                    = 97.5;
        private double height                   = 97.5;
        private double imgWidth                 = 65;
        private double imgHeight                = 65;
        /**
         * Colors are RGB without an alpha byte; alpha is kept in a separate double field.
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

            IconAdConf appConf = new IconAdConf();

            appConf.maxNum = jsonObject.getInt("iconad_max_num");
            appConf.refreshMax = jsonObject.getInt("iconad_refresh_max");
            appConf.refreshMin = jsonObject.getInt("iconad_refresh_min");
            appConf.refreshDefault = jsonObject.getInt("iconad_refresh_default");

            appConf.width = jsonObject.getDouble("iconad_width");
            appConf.height = jsonObject.getDouble("iconad_height");
            appConf.imgWidth = jsonObject.getDouble("iconad_img_width");
            appConf.imgHeight = jsonObject.getDouble("iconad_imp_height");

            String textColorStr = jsonObject.getString("iconad_text_color");
            // Parsed as hex, so "FF8000" gives 16744448. A "#" prefix or a value above 7FFFFFFF
            // throws NumberFormatException, not JSONException.
            appConf.textColor = Integer.parseInt(textColorStr, 16);
            appConf.textAlpha = jsonObject.getDouble("iconad_text_alpha");

            String textBgColorStr = jsonObject.getString("iconad_text_bg_color");
            appConf.textBgColor = Integer.parseInt(textBgColorStr, 16);
            appConf.textBgAlpha = jsonObject.getDouble("iconad_text_bg_alpha");

            // Only exactly 1 turns text on; 0, 2 or any other number turns it off.
            appConf.textVisible = jsonObject.getInt("iconad_text_visible") == 1;
            appConf.textFontSize = jsonObject.getDouble("iconad_text_font_size");
            appConf.textWidth = jsonObject.getDouble("iconad_text_width");
            appConf.textHeight = jsonObject.getDouble("iconad_text_height");
            appConf.textPadding = jsonObject.getDouble("iconad_text_padding");
            appConf.textFontAdjustWidth = jsonObject.getInt("iconad_text_font_ajust_width") == 1;

            return appConf;
        }
    }

    public static class WallAdConf {

        private String loadingUrl               = "";
        private double refresh                  = 60.0;

        public String getLoadingUrl() {
            return loadingUrl;
        }

        public double getRefresh() {
            return refresh;
        }

        static WallAdConf parseJson(JSONObject jsonObject) throws JSONException {

            WallAdConf appConf = new WallAdConf();

            // Wall settings follow the same all-keys-required rule as the rest.
            appConf.loadingUrl = jsonObject.getString("wallad_loading_url");
            appConf.refresh = jsonObject.getDouble("wallad_refresh");

            return appConf;
        }
    }
}
