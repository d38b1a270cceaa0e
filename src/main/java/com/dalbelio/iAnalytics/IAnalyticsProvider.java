/*
 * The contract the analytics manager uses to drive each provider: lifecycle calls, events, ad
 * revenue, profile attributes and A/B defaults. AnalyticsEverything supplies do-nothing defaults
 * for some of these calls, so a subclass has to implement the rest.
 */
package com.dalbelio.iAnalytics;

import java.util.Map;

/**
 * One analytics system, as the analytics manager drives it.
 */
public interface IAnalyticsProvider {

    boolean IsInitialized();

    void Event(String eventName);

    void Event(String eventName, Map<String, Object> eventValues);

    /**
     * The Events enum currently holds only EVENT_BUY_INAPP.
     */
    void EventInApp(AnalyticsEverything.Events event, Map<String, String> params);

    void OnVerifiedInApp(Map<String, String> params);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void setProfileAttribute(String attrName, boolean attrValue);

    void setProfileAttribute(String attrName, int attrValue);

    void setProfileAttribute(String attrName, String attrValue);

    void setProfileAttribute(Map<String, String> params);

    void concatProfileAttribute(String attrName, String attrValue);

    String getUserId();

    void EventVideoCount(String advertType);

    void tutorialProgress(String jsonStr);

    void EventAdRevenue(Map<String, Object> params);

    void EventAdRevenueMaxAd(Object maxAd);

    void FlushBuffer();

    void setDefaultConfig(String defList);
}
