/*
 * Launches GameActivity with an install referrer set, then calls it as the game's scripts would:
 * splash, progress and waiting screens, start events, an event, ad revenue and a purchase. Waits
 * separate the steps whose answers arrive on other threads. It prints what it sees rather than
 * asserting, and ends with the user card and every call the two analytics SDKs recorded.
 */
package com.dalbelio.doodleeverything;

import com.android.installreferrer.api.InstallReferrerClient;
import com.appsflyer.AppsFlyerLib;
import com.dalbelio.analytics.JAnalyticsManager;
import com.dalbelio.Utils.HelperLayouts;
import com.devtodev.analytics.external.analytics.DTDAnalytics;

import org.junit.Test;

/**
 * Plays the game engine's part: starts GameActivity and calls what the engine's scripts would.
 * Not a test; run it with the README's start command.
 */
public class GameExample extends GameTestBase {

    @Test
    public void run() throws Exception {
        // Set after the base class's reset clears it and before launch, so the referrer client
        // answers OK instead of FEATURE_NOT_SUPPORTED.
        InstallReferrerClient.setInstallReferrer("utm_source=example&utm_medium=cpc");
        // launch returns only once the providers are loaded and the activity is resumed.
        GameActivity activity = launch().get();
        GameService service = activity.m_gameService;
        JAnalyticsManager analytics = activity.m_analyticsManager;
        HelperLayouts screens = activity.m_helperLayouts;
        System.out.println("started: providers " + analytics.getAnalyticsProvidersNames()
                + ", ready " + service.m_analyticsProvidersReady + ", first launch " + GameActivity.mfirstLaunchJava
                + ", version " + service.getVersion());

        System.out.println("splash showing " + screens.splashIsShowing() + ", type " + screens.haveToGameIsSplash()
                + ", supported " + screens.splashIsSupport());
        screens.setProgress(0.3f, "Loading");
        screens.setProgress(0.8f, null);
        // Printed once with the splash up and again below with it hidden, so the two answers can
        // be compared.
        System.out.println("waiting while splash is up: " + screens.showWaiting(true));
        screens.showSplash(false);
        System.out.println("splash hidden, waiting shown: " + screens.showWaiting(true));
        screens.showWaiting(false);

        analytics.setDefaultConfig("group_name control\nlevel_count 5");
        analytics.sendStartEvents();
        // DevToDev's remote config callbacks run later on its own thread, so the group is read
        // only after they have landed.
        await(() -> service.m_abTestConfigReceived && analytics.isAnalyticsProvidersReady(JAnalyticsManager.DEV2DEV));
        System.out.println("A/B config: updated " + service.m_abTestConfigUpdated + ", group " + service.m_abTestGroup);

        analytics.event("jb_reactions_total");
        analytics.eventAdRevenue(adRevenue());
        analytics.eventInAppPurchased(purchase());
        // await also runs the main looper, so work that the callbacks post there can finish before
        // the check passes.
        await(() -> activity.getSharedPreferences("game_settings", 0).getLong("inapp_cheat", 0) > 0
                && AppsFlyerLib.getInstance().sent.toString().contains("jb_first_open"));

        System.out.println("user id " + analytics.getUserId());
        // Each cardValue read queues behind the earlier writes, so it sees every value set so far.
        System.out.println("DevToDev user card: jb_source " + cardValue("jb_source") + ", group_name "
                + cardValue("group_name") + ", inapp_cheat " + cardValue("inapp_cheat"));
        System.out.println("DevToDev recorded:");
        DTDAnalytics.INSTANCE.sent.forEach(call -> System.out.println("  " + call));
        System.out.println("AppsFlyer recorded:");
        AppsFlyerLib.getInstance().sent.forEach(call -> System.out.println("  " + call));
    }
}
