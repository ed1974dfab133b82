/*
 * Parameter key names shared by SDK requests, plus the SDK version string, which is a value rather
 * than a key.
 */
package com.fenvinor.android.sdk.constants;

// This class holds parameter used in common.
public class CommonParameterConstants {
    public static final String SDK_VERSION_CODE = "1.0.9"; // Version code

    public static final String AUDIENCE_ID = "audience_id";
    /**
     * The key string is audience_id_type, though the constant name drops the _ID.
     */
    public static final String AUDIENCE_TYPE = "audience_id_type";
    public static final String MEDIA_ID = "media_id";
    public static final String OS = "os";
    public static final String OS_VERSION = "os_version";
    public static final String DEVICE = "device";
    public static final String LANGUAGE = "language";
    public static final String COUNTRY = "country";
    public static final String SDK_VERSION = "sdk_version";
}
