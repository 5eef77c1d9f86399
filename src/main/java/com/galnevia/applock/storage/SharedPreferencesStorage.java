/*
 * Reads and writes single string, int and boolean values by key in the private preferences file
 * named by PREFERENCES_NAME. The file is fetched through the given Context on every call. Each
 * setter opens an editor, puts one value and calls apply().
 */
package com.galnevia.applock.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static helpers over the app's one private preferences file. Unset values read as "", 0 or
 * false.
 */
public class SharedPreferencesStorage {

    /**
     * Every getter and setter depends on this name. Renaming it would send all callers to a
     * different, empty file, where each setting reads as its default.
     */
    private static final String PREFERENCES_NAME = "APP_LOCK_PREFERENCES";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringValue(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    public static int getIntValue(Context context, String key) {
        // An unset int reads as 0, so 0 is also the effective value of any int setting never
        // stored. For example, an unset LOCK_TYPE behaves as the PIN lock in the tests.
        return getPreferences(context).getInt(key, 0);
    }

    public static boolean getBooleanValue(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static void setStringValue(Context context, String key, String value) {
        // apply() updates the in-memory copy at once and writes to disk in the background. A get
        // straight after a set in the same process therefore sees the new value.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void setIntValue(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static void setBooleanValue(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }
}
