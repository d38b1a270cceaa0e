/*
 * Holds the A/B test group and the readiness flags that the analytics manager reports. The fields
 * are volatile, so a write made on a callback thread is visible to readers on other threads.
 */
package com.dalbelio.doodleeverything;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The game's view of the Java side: what the analytics manager reports is kept here, where the
 * game's scripts read it.
 */
public class GameService {

    private final Context m_context;

    public volatile String m_abTestGroup = "";
    public volatile boolean m_abTestConfigUpdated = false;
    public volatile boolean m_abTestConfigReceived = false;
    public volatile boolean m_analyticsProvidersReady = false;

    public GameService(Context context) {
        m_context = context;
    }

    public void onInitAnalyticsProviders() {
        m_analyticsProvidersReady = true;
    }

    public String getVersion() {
        try {
            // The version name of this app's own package. If the lookup fails, an empty string is
            // returned.
            return m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public void onAbTestConfigUpdate(boolean successful, String groupName) {
        // The group name is stored even when the update failed; only the flag records success.
        m_abTestGroup = groupName;
        m_abTestConfigUpdated = successful;
    }

    public void onAbTestConfigReceived() {
        m_abTestConfigReceived = true;
    }
}
