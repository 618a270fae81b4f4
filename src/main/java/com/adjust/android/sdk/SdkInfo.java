package com.adjust.android.sdk;

/**
 * SDK info
 */
public final class SdkInfo {
    /**
     * sdk version
     */
    public static final String sdkVersion = "0.6";

    /**
     * is debug
     */
    public static final boolean debug = false;

    /**
     * build Type
     */
    public static final String environment = "release";

    /**
     * package name
     */
    public static final String packageName = "com.adjust.android.sdk";

    /**
     * prefix
     */
    public static final String emptyPrefix = "";

    /**
     * version code
     */
    public static final int buildNumber = 1;

    /**
     * version name
     */
    public static final String clientVersion = "1.0.0";

}
