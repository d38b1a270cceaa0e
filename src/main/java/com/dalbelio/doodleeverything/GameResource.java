/*
 * Looks up the app's string and bool resources by name at runtime. It also keeps persistent
 * settings in a private SharedPreferences file. Game builds a single instance for the process from
 * the application context.
 */
package com.dalbelio.doodleeverything;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The game's read-only configuration (the app's string and bool resources, looked up by name) and
 * its persistent settings (SharedPreferences).
 */
public class GameResource {

    private static final String SETTINGS_NAME = "game_settings";

    private final Context m_context;
    private final SharedPreferences m_settings;

    public GameResource(Context context) {
        m_context = context;
        m_settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
    }

    private int getResourceId(String name, String type) {
        // getIdentifier returns 0 when the package has no resource of that name and type. The
        // getters below treat 0 as a signal to return the caller's default.
        return m_context.getResources().getIdentifier(name, type, m_context.getPackageName());
    }

    public String getString(String key, String defaultValue) {
        int id = getResourceId(key, "string");
        // For example, getString("title", "x") gives the resource text if a string named title
        // exists, and "x" otherwise.
        return id != 0 ? m_context.getResources().getString(id) : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        int id = getResourceId(key, "bool");
        return id != 0 ? m_context.getResources().getBoolean(id) : defaultValue;
    }

    public String getSetting(String key, String defaultValue) {
        return m_settings.getString(key, defaultValue);
    }

    public void setSetting(String key, String value) {
        // apply writes to disk in the background but updates the in-memory value at once, so a get
        // that follows immediately sees the new value.
        m_settings.edit().putString(key, value).apply();
    }

    public boolean getSettingBoolean(String key, boolean defaultValue) {
        return m_settings.getBoolean(key, defaultValue);
    }

    public void setSettingBoolean(String key, boolean value) {
        m_settings.edit().putBoolean(key, value).apply();
    }

    public long getSettingLong(String key, long defaultValue) {
        return m_settings.getLong(key, defaultValue);
    }

    public void setSettingLong(String key, long value) {
        m_settings.edit().putLong(key, value).apply();
    }
}
