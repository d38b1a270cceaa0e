package com.dalbelio.iAnalytics;

import java.util.Map;

/**
 * What an analytics provider calls back on the analytics manager.
 */
public interface IAnalyticsListener {

    void onAbTestConfigUpdate(boolean successful, Map<String, String> params);

    void onAbTestConfigReceived();

    void verifyInAppCallback(boolean is_verify, Map<String, String> params);

    boolean getResourceBoolean(String resId, boolean defaultValue);

    long getUserSharedPreferences(String key, int defValue);

    void setUserSharedPreferences(String key, int val);

    void setUserPrefs(String key, int val);

    void setUserPrefs(String key, String val);

    // The first letter is a Cyrillic "с"; callers use this exact name.
    void сoncatUserPrefs(String key, String val);

    void setUserPrefs(Map<String, String> params);
}
