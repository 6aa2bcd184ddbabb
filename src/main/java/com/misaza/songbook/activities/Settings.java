/*
 * Static wrapper over the default SharedPreferences. Each setting is stored as an int under a
 * fixed key, and its default is returned until something is written. Every accessor reads the
 * settings field, so init must run before any of them. Values persist across processes, and writes
 * go through commit, so they are stored by the time a setter returns.
 */
package com.misaza.songbook.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.misaza.songbook.R;

import java.util.UUID;

/**
 * The app's settings, kept in the default SharedPreferences. init is called once from
 * MainActivity.onCreate.
 */
public class Settings {
    static Context context;
    static SharedPreferences settings;

    public static void init(Context c) {
        // The application context outlives every activity, so keeping it in a static field does
        // not keep a screen alive.
        context = c.getApplicationContext();
        settings = PreferenceManager.getDefaultSharedPreferences(context);
    }

    static int get(String key, int defaultValue) {
        return settings.getInt(key, defaultValue);
    }

    static void set(String key, int value) {
        settings.edit().putInt(key, value).commit();
    }

    public static String getUuid() {
        // Created on the first call and stored, so later calls and later runs return the same id.
        String uuid = settings.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            settings.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    public static int getTheme() {
        // Stores a style resource id; until a theme is set, AppTheme is returned.
        return get("theme", R.style.AppTheme);
    }

    public static void setTheme(int theme) {
        set("theme", theme);
    }

    public static int getFontSize() {
        return get("fontSize", 20);
    }

    public static void setFontSize(int fontSize) {
        set("fontSize", fontSize);
    }

    /** The list follows the font size of the settings panel. */
    public static int getListFontSize() {
        return getFontSize();
    }

    public static int getBrightness() {
        // A percentage from the seek bar, which SongBookActivity turns into window brightness as
        // value / 100 + 0.01.
        return get("brightness", 50);
    }

    public static void setBrightness(int brightness) {
        set("brightness", brightness);
    }

    /** The system's brightness mode: 1 is automatic. */
    public static int getSystemBrightness() {
        // Reads the system setting, not these preferences, and returns 0 when the system has no
        // value.
        return android.provider.Settings.System.getInt(context.getContentResolver(),
                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
    }

    public static int getRepeatChorus() {
        return get("repeatChorus", 0);
    }

    public static void setRepeatChorus(int repeatChorus) {
        set("repeatChorus", repeatChorus);
    }

    public static int getLastView() {
        return get("lastView", 0);
    }

    public static void setLastView(int lastView) {
        set("lastView", lastView);
    }

    public static int getLastRun() {
        return get("lastRun", 0);
    }

    public static void setLastRun(int lastRun) {
        set("lastRun", lastRun);
    }

    public static int getRunOld() {
        return get("runOld", 0);
    }

    public static void setRunOld(int runOld) {
        set("runOld", runOld);
    }

    public static int getFirstStart() {
        return get("firstStart", 0);
    }

    public static void setFirstStart(int firstStart) {
        set("firstStart", firstStart);
    }
}
