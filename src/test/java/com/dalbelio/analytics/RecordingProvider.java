/*
 * Test provider that appends one short string per call to a list, so tests can compare the exact
 * order of calls, including calls made from background threads. An event with parameters appends
 * the map's text form, for example "Event b {}". The constructor sets m_initialized so that the
 * manager treats the provider as ready.
 */
package com.dalbelio.analytics;

import com.dalbelio.iAnalytics.AnalyticsEverything;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A provider that only records what the manager calls on it.
 */
class RecordingProvider extends AnalyticsEverything {

    /**
     * Synchronized because the manager may add entries on background threads while the test thread
     * reads the size.
     */
    final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    RecordingProvider() {
        m_initialized = true;
    }

    @Override public void Event(String eventName) { calls.add("Event " + eventName); }
    @Override public void Event(String eventName, Map<String, Object> eventValues) { calls.add("Event " + eventName + " " + eventValues); }
    @Override public void EventInApp(Events event, Map<String, String> params) { calls.add("EventInApp"); }
    @Override public void onStart() { calls.add("onStart"); }
    @Override public void onResume() { calls.add("onResume"); }
    @Override public void onPause() { calls.add("onPause"); }
    @Override public void onStop() { calls.add("onStop"); }
    @Override public void onDestroy() { calls.add("onDestroy"); }
    @Override public void EventVideoCount(String advertType) { calls.add("EventVideoCount"); }
    @Override public void tutorialProgress(String jsonStr) { calls.add("tutorialProgress " + jsonStr); }
    @Override public void EventAdRevenue(Map<String, Object> params) { calls.add("EventAdRevenue"); }
    @Override public void EventAdRevenueMaxAd(Object maxAd) { calls.add("EventAdRevenueMaxAd"); }
    @Override public void FlushBuffer() { calls.add("FlushBuffer"); }
    @Override public void setDefaultConfig(String defList) { calls.add("setDefaultConfig"); }
}
