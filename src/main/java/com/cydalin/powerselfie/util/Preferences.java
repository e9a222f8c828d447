/*
 * Thin static wrapper over the default SharedPreferences of the application context, looked up
 * again on every call, so nothing is cached here and the application context must exist before any
 * call. Every write goes through apply, and the set* methods only forward to the matching put*
 * methods.
 */
package com.cydalin.powerselfie.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cydalin.powerselfie.PowerCamApplication;

/**
 * The application's one key/value store (the default SharedPreferences of the application
 * context). Every screen reads and writes its settings here.
 */
public class Preferences {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(PowerCamApplication.getContext());
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putInt(String key, int value) {
        // apply updates the in-memory value at once and writes to disk later, so a read right
        // after this sees the new value.
        prefs().edit().putInt(key, value).apply();
    }

    /** Same as putInt. */
    public static void setInt(String key, int value) {
        putInt(key, value);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /** Same as putBoolean. */
    public static void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void remove(String key) {
        // Removing a key that is not there changes nothing. Later reads of the key return the
        // caller's default.
        prefs().edit().remove(key).apply();
    }
}
