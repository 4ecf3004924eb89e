/*
 * Keeps the settings in one private preferences store held in a static field, so init must run
 * before any getter or setter, or the call fails on the null field. Getters give false or 0 for
 * keys never written. Setters apply their edit, which changes the value in memory at once and
 * writes it to disk later.
 */
package com.zallanix.imagecleaner;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, read and written by key from any thread once init has run.
 */
public class Pref {
    private static SharedPreferences sPrefs;

    public static void init(Context context) {
        sPrefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static boolean getPrefBoolean(String key) {
        return sPrefs.getBoolean(key, false);
    }

    public static int getPrefInt(String key) {
        return sPrefs.getInt(key, 0);
    }

    public static long getPrefLong(String key) {
        return sPrefs.getLong(key, 0);
    }

    public static void setPrefBoolean(String key, boolean value) {
        sPrefs.edit().putBoolean(key, value).apply();
    }

    public static void setPrefInt(String key, int value) {
        sPrefs.edit().putInt(key, value).apply();
    }

    public static void setPrefLong(String key, long value) {
        sPrefs.edit().putLong(key, value).apply();
    }
}
