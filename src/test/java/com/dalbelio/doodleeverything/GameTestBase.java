package com.dalbelio.doodleeverything;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.installreferrer.api.InstallReferrerClient;
import com.appsflyer.AppsFlyerLib;
import com.dalbelio.analytics.JAnalyticsManager;
import com.devtodev.analytics.external.abtest.DTDRemoteConfig;
import com.devtodev.analytics.external.analytics.DTDAnalytics;
import com.devtodev.analytics.external.anticheat.DTDAntiCheat;
import com.devtodev.analytics.external.anticheat.DTDReceiptStatus;
import com.devtodev.analytics.external.people.DTDUserCard;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Resets what lives for the whole process (the provider registry, the stand-ins' records) and
 * starts GameActivity as the launcher does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

    @Before
    public void resetProcessState() {
        Game.s_gameResource = null;
        GameActivity.mfirstLaunchJava = false;
        JAnalyticsManager.mAnalyticsProviders.clear();
        DTDAnalytics.INSTANCE.sent.clear();
        DTDUserCard.INSTANCE.clearUser();
        DTDRemoteConfig.INSTANCE.setDefaults(new HashMap<>());
        DTDAntiCheat.INSTANCE.setTestAnswer(DTDReceiptStatus.ReceiptNotValid);
        AppsFlyerLib.getInstance().sent.clear();
        InstallReferrerClient.setInstallReferrer(null);
        InstallReferrerClient.s_openConnections = 0;
    }

    /**
     * Replaces the game's resources and settings, before GameActivity would make them.
     */
    protected static void useResources(GameResource resources) {
        Game.s_gameResource = resources;
    }

    /**
     * Creates GameActivity, waits until its analytics providers are loaded, then resumes it.
     */
    protected static ActivityController<GameActivity> launch() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).create();
        await(() -> controller.get().m_gameService.m_analyticsProvidersReady);
        return controller.start().postCreate(null).resume().visible();
    }

    /**
     * Waits for a condition reached on other threads, running the main looper as time passes.
     */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A purchase as the game reports it. */
    protected static HashMap<String, String> purchase() {
        HashMap<String, String> purchase = new HashMap<>();
        purchase.put("FullProductId", "coins_100");
        purchase.put("InAppCurrency", "USD");
        purchase.put("InAppPriceAmountMicros", "1990000");
        purchase.put("OrderId", "GPA.1");
        purchase.put("PurchaseData", "{}");
        purchase.put("DataSignature", "sig");
        purchase.put("PublicKey", "key");
        return purchase;
    }

    /** An ad impression's revenue as the game reports it. */
    protected static Map<String, Object> adRevenue() {
        return new HashMap<>(Map.of("Network", "applovin", "AdType", "rewarded", "Placement", "shop", "Revenue", 0.015,
                "Platform", "MAX", "Country", "DE", "UnitId", "unit-1"));
    }

    /**
     * The DevToDev user card's value, once every earlier write has landed.
     */
    protected static Object cardValue(String key) throws Exception {
        CompletableFuture<Object> value = new CompletableFuture<>();
        DTDUserCard.INSTANCE.getValue(key, value::complete);
        return value.get(5, TimeUnit.SECONDS);
    }
}
