/*
 * Wraps one private SharedPreferences file with typed getters and putters for values that outlive
 * the process. Each call looks the file up again by name, so no state is held here.
 */
package com.adjust.android.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the SDK keeps between launches, all in the "config" SharedPreferences, where
 * AdEventReporter.reportEventOnce writes its flags too.
 */
public final class AdjustPrefs {
    private static final String NAME = "config";

    private AdjustPrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // get right after a put already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        // Returns 0 for a missing key, so a stored 0 and "never stored" look the same to callers.
        return prefs(context).getLong(key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static float getFloat(Context context, String key) {
        return prefs(context).getFloat(key, 0);
    }

    public static void putFloat(Context context, String key, float value) {
        prefs(context).edit().putFloat(key, value).apply();
    }

    public static boolean isFlagSet(Context context, String key) {
        // Only reads flags. This class has no setter for booleans, so they are written elsewhere
        // under the same file name.
        return prefs(context).getBoolean(key, false);
    }
}
