/*
 * Checks that a single launch of GameActivity registers the DevToDev and AppsFlyer providers, sets
 * the game service's providers-ready flag, and leaves the splash screen showing.
 */
package com.dalbelio.doodleeverything;

import static org.junit.Assert.assertTrue;

import com.dalbelio.analytics.JAnalyticsManager;

import org.junit.Test;

public class GameActivityTest extends GameTestBase {

    @Test
    public void startRegistersProvidersTellsTheGameAndShowsTheSplash() {
        GameActivity activity = launch().get();

        assertTrue(activity.m_analyticsManager.isAnalyticsEnabled(JAnalyticsManager.DEV2DEV));
        assertTrue(activity.m_analyticsManager.isAnalyticsEnabled(JAnalyticsManager.APPSFLYER));
        assertTrue(activity.m_gameService.m_analyticsProvidersReady);
        assertTrue(activity.m_helperLayouts.splashIsShowing());
    }
}
