/*
 * Robolectric tests for JAnalyticsManager that check what reaches DevToDev and AppsFlyer through
 * their test doubles. Each double's `sent` list records a call as a list of method name and
 * arguments, and call() builds the same shape so that contains and frequency can match. Many
 * manager calls finish on background threads, so tests poll with await. Before asserting that
 * something was not sent, awaitNoThreadIn waits until no thread is still inside the lambdas of a
 * given method. Tests also call a provider from the static mAnalyticsProviders map directly to
 * check its filtering synchronously. Settings are read back from the game resource, user-card
 * values through cardValue, and useResources overrides single resource keys before launch.
 */
package com.dalbelio.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.installreferrer.api.InstallReferrerClient;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.MediationNetwork;
import com.dalbelio.doodleeverything.Game;
import com.dalbelio.doodleeverything.GameActivity;
import com.dalbelio.doodleeverything.GameResource;
import com.dalbelio.doodleeverything.GameService;
import com.dalbelio.doodleeverything.GameTestBase;
import com.dalbelio.iAnalytics.IAnalyticsProvider;
import com.devtodev.analytics.external.analytics.DTDAnalytics;
import com.devtodev.analytics.external.anticheat.DTDAntiCheat;
import com.devtodev.analytics.external.anticheat.DTDReceiptStatus;
import com.qonversion.android.sdk.Qonversion;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JAnalyticsManagerTest extends GameTestBase {

    private static List<List<Object>> devToDev() {
        return DTDAnalytics.INSTANCE.sent;
    }

    private static List<List<Object>> appsFlyer() {
        return AppsFlyerLib.getInstance().sent;
    }

    private static List<Object> call(Object... parts) {
        return Arrays.asList(parts);
    }

    /**
     * A plain event reaches AppsFlyer as logEvent "af_update" with the event name under
     * af_param_1.
     */
    private static List<Object> afUpdate(String name) {
        return call("logEvent", "af_update", Collections.singletonMap("af_param_1", name));
    }

    /**
     * A missing setting reads as 0, so "never set" and "0" look the same here.
     */
    private static long setting(String key) {
        return Game.getGameResource().getSettingLong(key, 0);
    }

    /**
     * cardValue can throw checked exceptions, which the lambda cannot pass on. Wrapping them in
     * AssertionError fails the wait at once instead of treating them as "not yet".
     */
    private static void awaitCard(String key, Object expected) {
        await(() -> {
            try {
                return expected.equals(cardValue(key));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Waits until no thread runs a method whose name starts with the given prefix. */
    private static void awaitNoThreadIn(String methodPrefix) {
        // Scans the stack frames of every live thread. Passing "lambda$event$" waits until no
        // lambda of the event method is still running.
        await(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getMethodName().startsWith(methodPrefix)));
    }

    /**
     * Arguments alternate key and value, and keys must be Strings. An odd count throws on the last
     * key, and a repeated key keeps the later value.
     */
    private static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** With A/B testing on, DevToDev starts once the game hands over its default config. */
    private static void startDevToDev(JAnalyticsManager manager) {
        // The call returns before initialisation is done, so readiness is polled.
        manager.setDefaultConfig("group_name control");
        await(() -> manager.isAnalyticsProvidersReady(JAnalyticsManager.DEV2DEV));
    }

    /**
     * Returns null for an id that is not registered.
     */
    private static IAnalyticsProvider provider(String id) {
        return JAnalyticsManager.mAnalyticsProviders.get(id);
    }

    /** Starts with checkOldUsers on and the given first version, and DevToDev initialised. */
    private static JAnalyticsManager startCheckingOldUsers(String initialVersion) {
        useResources(new GameResource(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean getBoolean(String key, boolean defaultValue) {
                // Turns on checkOldUsers and leaves every other boolean key to the real resource.
                return key.equals(JAnalyticsManager.DEV2DEV_CHECK_OLD_USERS) || super.getBoolean(key, defaultValue);
            }
        });
        // Test 1 shows that launch keeps a stored first version, so this value is the one the
        // manager compares against.
        Game.getGameResource().setSetting("initial_app_version", initialVersion);
        JAnalyticsManager manager = launch().get().m_analyticsManager;
        startDevToDev(manager);
        return manager;
    }

    // 1
    @Test
    public void startKeepsTheFirstVersionAndDevToDevIsReadyOnlyOnceInitialised() {
        // On first launch, "1.0.0" is stored as the first version. AppsFlyer is ready at once, but
        // DevToDev is not ready until it gets its default config.
        JAnalyticsManager manager = launch().get().m_analyticsManager;
        assertEquals("1.0.0", Game.getGameResource().getSetting("initial_app_version", ""));
        assertFalse(manager.isAnalyticsProvidersReady(JAnalyticsManager.DEV2DEV));
        assertTrue(manager.isAnalyticsProvidersReady(JAnalyticsManager.APPSFLYER));

        startDevToDev(manager);

        // A later launch keeps an already stored version and does not overwrite it.
        Game.getGameResource().setSetting("initial_app_version", "0.9");
        launch();
        assertEquals("0.9", Game.getGameResource().getSetting("initial_app_version", ""));
    }

    // 2
    @Test
    public void eventReachesDevToDevOnlyWhenAllowListed() {
        JAnalyticsManager manager = launch().get().m_analyticsManager;
        startDevToDev(manager);

        manager.event("jb_reactions_total");
        manager.event("level_won");

        await(() -> appsFlyer().contains(afUpdate("jb_reactions_total")) && appsFlyer().contains(afUpdate("level_won")));
        // Waiting for the event lambdas to finish makes the missing level_won a real filtering
        // result, not a late send.
        awaitNoThreadIn("lambda$event$");
        assertTrue(devToDev().contains(call("customEvent", "jb_reactions_total")));
        assertFalse(devToDev().contains(call("customEvent", "level_won")));
    }

    @Test
    public void everyThirdEventFlushesTheProviders() {
        JAnalyticsManager manager = launch().get().m_analyticsManager;
        RecordingProvider recorder = new RecordingProvider();
        // Registered in the static map, the recorder receives the same calls as the real
        // providers.
        JAnalyticsManager.mAnalyticsProviders.put("Recorder", recorder);
        // Starting the counter at 0 makes the third call the one that flushes. The trace is a → 1
        // call, b → 2 calls, c → Event c plus FlushBuffer = 4 calls.
        JAnalyticsManager.m_adFlushBufferCounter.set(0);

        manager.event("a");
        await(() -> recorder.calls.size() == 1);
        manager.event("b", params());
        await(() -> recorder.calls.size() == 2);
        manager.event("c");
        await(() -> recorder.calls.size() == 4);

        assertEquals(Arrays.asList("Event a", "Event b {}", "Event c", "FlushBuffer"), recorder.calls);
    }

    // 3
    @Test
    public void eventParametersAreTypedForDevToDev() {
        JAnalyticsManager manager = launch().get().m_analyticsManager;

        // Strings are typed before sending: "3" becomes Integer 3, "true" becomes Boolean true,
        // "3.5" becomes Float 3.5f, and "x" stays a String.
        manager.event("jb_reactions_total", params("n", "3", "on", "true", "f", "3.5", "s", "x"));

        Map<String, Object> typed = params("n", 3, "on", true, "f", 3.5f, "s", "x");
        await(() -> devToDev().contains(call("customEvent", "jb_reactions_total", typed)));
    }

    @Test
    public void elementOpenedSendsLevelUpOnlyAboveTheStoredMaximum() {
        JAnalyticsManager manager = launch().get().m_analyticsManager;

        // 2 is above the stored maximum of 0, so levelUp 2 goes out.
        manager.event("element_opened_fire", params("value", 2));
        await(() -> devToDev().contains(call("levelUp", 2)));

        IAnalyticsProvider dev2dev = provider(JAnalyticsManager.DEV2DEV);
        // Direct provider calls are synchronous. Replaying 2 and sending the lower 1 add nothing,
        // while 5 sends levelUp 5 and stores 5.
        dev2dev.Event("element_opened_fire", params("value", 2));
        dev2dev.Event("element_opened_water", params("value", 1));
        dev2dev.Event("element_opened_water", params("value", 5));
        assertEquals(Arrays.asList(call("levelUp", 2), call("levelUp", 5)), devToDev().subList(devToDev().size() - 2, devToDev().size()));
        assertEquals(5, setting("d2d_element_level"));
    }

    @Test
    public void gameModeProgressionStartsAndTotalsGoToTheUserCard() throws Exception {
        JAnalyticsManager manager = launch().get().m_analyticsManager;

        // The progression event starts a progression named by its gamemode value. The totals event
        // writes each pair to the user card instead of sending a custom event, with "4" typed as
        // 4.
        manager.event("jb_gamemodes_progression", params("gamemode", "arcade", "source", "menu"));
        manager.event("jb_gamemodes_total", params("arcade", "4", "best", "story"));

        await(() -> devToDev().contains(call("startProgressionEvent", "arcade")));
        awaitCard("arcade", 4);
        assertEquals("story", cardValue("best"));
        assertFalse(devToDev().contains(call("customEvent", "jb_gamemodes_total")));
    }

    @Test
    public void anOldUserWithASaveIsMarkedAndLaterEventsAreDropped() {
        JAnalyticsManager manager = startCheckingOldUsers("1.3.5.5");

        manager.event("user_have_save", params("save", "1"));
        await(() -> devToDev().contains(call("tutorial", -2)));

        provider(JAnalyticsManager.DEV2DEV).Event("jb_reactions_total", params("n", "1"));
        assertFalse(devToDev().toString().contains("jb_reactions_total"));
        assertEquals(1, setting("old_user"));
    }

    @Test
    public void aNewUserOrOneWithoutASaveIsNotMarkedOld() {
        startCheckingOldUsers("1.3.5.4");
        IAnalyticsProvider dev2dev = provider(JAnalyticsManager.DEV2DEV);

        dev2dev.Event("user_have_save", params("save", "1"));
        dev2dev.Event("jb_reactions_total", params());

        assertFalse(devToDev().contains(call("tutorial", -2)));
        assertTrue(devToDev().contains(call("customEvent", "jb_reactions_total")));
        assertEquals(0, setting("old_user"));
        assertEquals(1, setting("dev2dev"));
    }

    // 4
    @Test
    public void analyticsEventReachesOnlyTheNamedProvider() {
        JAnalyticsManager manager = launch().get().m_analyticsManager;
        startDevToDev(manager);

        // Naming a provider sends the event to it alone, and null parameters are accepted.
        manager.analyticsEvent(JAnalyticsManager.APPSFLYER, "jb_reactions_total", null);

        await(() -> appsFlyer().contains(afUpdate("jb_reactions_total")));
        assertFalse(devToDev().contains(call("customEvent", "jb_reactions_total")));
    }

    // 5
    @Test
    public void tutorialProgressIsSentOnceForEachHigherStep() {
        JAnalyticsManager manager = launch().get().m_analyticsManager;

        // Step 3 is sent once. Repeating 3, sending the lower 2, or sending text that is not JSON
        // sends nothing, so step 3 appears exactly once.
        manager.tutorialProgress(JAnalyticsManager.DEV2DEV, "{\"progress\":3}");
        await(() -> devToDev().contains(call("tutorial", 3)));

        IAnalyticsProvider dev2dev = provider(JAnalyticsManager.DEV2DEV);
        dev2dev.tutorialProgress("{\"progress\":3}");
        dev2dev.tutorialProgress("{\"progress\":2}");
        dev2dev.tutorialProgress("not json");
        assertEquals(1, Collections.frequency(devToDev(), call("tutorial", 3)));
        assertFalse(devToDev().contains(call("tutorial", 2)));
    }

    // 6
    @Test
    public void adRevenueReachesDevToDevAndAppsFlyer() {
        JAnalyticsManager manager = launch().get().m_analyticsManager;
        startDevToDev(manager);

        manager.eventAdRevenue(adRevenue());

        await(() -> devToDev().contains(call("adImpression", "applovin", 0.015, "shop", "rewarded")));
        // One AppsFlyer entry already exists from launch, so the two ad-revenue entries are at
        // indexes 1 and 2.
        await(() -> appsFlyer().size() == 3);
        List<Object> revenue = appsFlyer().get(1);
        // The logAdRevenue arguments are network, mediation network, currency and revenue,
        // followed by a map of extra fields.
        assertEquals(Arrays.asList("logAdRevenue", "applovin", MediationNetwork.APPLOVIN_MAX, "USD", 0.015),
                revenue.subList(0, 5));
        Map<?, ?> sent = (Map<?, ?>) revenue.get(5);
        assertEquals("max", sent.get("mediation_id"));
        assertEquals("unit-1", sent.get("ad_unit"));
        assertEquals("DE", sent.get("country"));
        // The second entry carries the event name "impression", and its revenue is sent as the
        // string "0.015".
        Map<?, ?> impression = (Map<?, ?>) appsFlyer().get(2).get(2);
        assertEquals("impression", appsFlyer().get(2).get(1));
        assertEquals("0.015", impression.get("revenue"));
        assertEquals("applovin", impression.get("network_name"));
    }

    @Test
    public void adRevenueWithoutPlatformSendsNothingToAppsFlyer() {
        launch();
        Map<String, Object> noPlatform = adRevenue();
        noPlatform.remove("Platform");
        int before = appsFlyer().size();

        // A direct, synchronous call, so comparing sizes right afterwards is enough to show
        // nothing was added.
        provider(JAnalyticsManager.APPSFLYER).EventAdRevenue(noPlatform);

        assertEquals(before, appsFlyer().size());
    }

    @Test
    public void adRevenueForOneProviderReachesOnlyThatOne() {
        JAnalyticsManager manager = launch().get().m_analyticsManager;
        int before = appsFlyer().size();

        manager.eventAdRevenue(JAnalyticsManager.DEV2DEV, adRevenue());

        await(() -> devToDev().contains(call("adImpression", "applovin", 0.015, "shop", "rewarded")));
        assertEquals(before, appsFlyer().size());
    }

    // 7
    @Test
    public void userPropertiesLandOnTheUserCard() throws Exception {
        JAnalyticsManager manager = launch().get().m_analyticsManager;
        Map<String, String> map = new HashMap<>();
        map.put("adjust_adid", "adj-1");
        map.put("country", "DE");

        // Values go in one key at a time or as a map. adjust_adid is also copied to ad_tracker_id.
        // Concatenating joins with ", ", so "a" then "b" gives "a, b".
        manager.setUserPrefs("level", 7);
        manager.setUserPrefs("name", "doodler");
        manager.setUserPrefs(map);
        manager.setUserPrefs("tags", "a");
        manager.сoncatUserPrefs("tags", "b");

        awaitCard("tags", "a, b");
        awaitCard("adjust_adid", "adj-1");
        assertEquals(7, cardValue("level"));
        assertEquals("doodler", cardValue("name"));
        assertEquals("adj-1", cardValue("ad_tracker_id"));
        assertEquals("DE", cardValue("country"));
    }

    @Test
    public void concatOntoAnEmptyValueGivesTheNewValue() {
        launch();

        // Concatenating onto a key with no value gives "b" with no leading separator.
        provider(JAnalyticsManager.DEV2DEV).concatProfileAttribute("fresh", "b");

        awaitCard("fresh", "b");
    }

    // 8
    @Test
    public void anInvalidPurchaseCountsACheat() {
        JAnalyticsManager manager = launch().get().m_analyticsManager;

        // Without a valid test answer from the anticheat double, each purchase adds one to
        // inapp_cheat in both the settings and the user card, and no payment is sent.
        manager.eventInAppPurchased(purchase());
        await(() -> setting("inapp_cheat") == 1);
        awaitCard("inapp_cheat", 1);
        manager.eventInAppPurchased(purchase());
        await(() -> setting("inapp_cheat") == 2);
        awaitCard("inapp_cheat", 2);

        assertFalse(devToDev().toString().contains("realCurrencyPayment"));
    }

    @Test
    public void aValidPurchaseIsPaidAndQonversionSyncs() {
        JAnalyticsManager manager = launch().get().m_analyticsManager;
        // Qonversion is created first so that the valid purchase can sync it exactly once, and the
        // cheat counter stays at 0.
        manager.initQonversionImpl();
        DTDAntiCheat.INSTANCE.setTestAnswer(DTDReceiptStatus.ReceiptValid);

        manager.eventInAppPurchased(purchase());

        await(() -> devToDev().contains(call("realCurrencyPayment", "GPA.1", 1.99, "coins_100", "USD")));
        assertEquals(1, Qonversion.getSharedInstance().syncCount);
        assertEquals(0, setting("inapp_cheat"));
    }

    // 9
    @Test
    public void defaultConfigStartsDevToDevAndTheGameLearnsItsGroup() {
        GameActivity activity = launch().get();
        GameService service = activity.m_gameService;

        // Each line is split into a key and a value: "group_name control" and "Level_Count 5"
        // become group_name=control and level_count=5, the key lower-cased and the number typed.
        // "bad line here" is dropped, and the group reaches GameService.
        activity.m_analyticsManager.setDefaultConfig("group_name control\nLevel_Count 5\nbad line here");

        await(() -> service.m_abTestConfigReceived && service.m_abTestConfigUpdated);
        assertEquals("control", service.m_abTestGroup);
        assertTrue(devToDev().contains(call("initializeWithAbTest", "placeholder-dev2dev-app-id",
                params("group_name", "control", "level_count", 5))));
        awaitCard("group_name", "control");
    }

    // 10
    @Test
    public void dauIsSentOncePerMoscowDay() {
        ActivityController<GameActivity> controller = launch();
        assertEquals(1, Collections.frequency(appsFlyer(), afUpdate("dau")));

        // Pausing and resuming on the same day sends no second dau.
        controller.pause().resume();
        assertEquals(1, Collections.frequency(appsFlyer(), afUpdate("dau")));

        // Moving the day start back by 86,401,000 ms, one day and one second, makes the next
        // launch send dau again and reset the start to within the last 86,400,000 ms.
        Game.getGameResource().setSettingLong("day_start_time", System.currentTimeMillis() - 86401000L);
        launch();
        assertEquals(2, Collections.frequency(appsFlyer(), afUpdate("dau")));
        assertTrue(setting("day_start_time") > System.currentTimeMillis() - 86400000L);
    }

    // 11
    @Test
    public void installReferrerUtmValuesGoToTheUserCardOncePerInstall() throws Exception {
        // Only utm_ keys reach the card, renamed with a jb_ prefix: utm_source=google becomes
        // jb_source, and x=1 is skipped. The referrer connection is closed afterwards.
        InstallReferrerClient.setInstallReferrer("utm_source=google&x=1&utm_medium=cpc");
        launch();
        awaitCard("jb_source", "google");
        assertEquals("cpc", cardValue("jb_medium"));
        assertNull(cardValue("jb_x"));
        assertEquals(0, InstallReferrerClient.s_openConnections);

        // With no referrer, the next launch leaves no connection open either.
        InstallReferrerClient.setInstallReferrer(null);
        launch();
        assertEquals(0, InstallReferrerClient.s_openConnections);
    }

    // 12
    @Test
    public void userIdIsAppsFlyersStableIdAndReachesTheUserCard() {
        JAnalyticsManager manager = launch().get().m_analyticsManager;
        String id = manager.getUserId();
        // The id has the form digits-dash-digits and stays the same across calls and launches.
        // Once DevToDev starts, it is written as ad_tracker_id.
        assertTrue(id.matches("\\d+-\\d+"));
        assertEquals(id, manager.getUserId());

        startDevToDev(manager);
        awaitCard("ad_tracker_id", id);

        assertEquals(id, launch().get().m_analyticsManager.getUserId());
    }

    // 13
    @Test
    public void qonversionIsCreatedWithTheProjectKey() {
        JAnalyticsManager manager = launch().get().m_analyticsManager;

        manager.initQonversionImpl();

        // The project key comes from the qonversionKey resource and reaches Qonversion unchanged.
        assertEquals("placeholder-qonversion-project-key", Qonversion.getSharedInstance().projectKey);
    }

    @Test
    public void anEmptyQonversionKeyCreatesNothing() {
        useResources(new GameResource(RuntimeEnvironment.getApplication()) {
            @Override
            public String getString(String key, String defaultValue) {
                // With an empty key, initQonversionImpl creates no new shared instance.
                return key.equals("qonversionKey") ? "" : super.getString(key, defaultValue);
            }
        });
        JAnalyticsManager manager = launch().get().m_analyticsManager;
        Qonversion before = Qonversion.getSharedInstance();

        manager.initQonversionImpl();

        assertSame(before, Qonversion.getSharedInstance());
    }

    // 14
    @Test
    public void startEventsGoOutOnTheFirstLaunchOnceDevToDevIsReady() {
        JAnalyticsManager manager = launch().get().m_analyticsManager;
        assertTrue(GameActivity.mfirstLaunchJava);

        // The start events are requested before DevToDev is ready and go out once it starts. The
        // next launch clears the first-launch flag.
        manager.sendStartEvents();
        startDevToDev(manager);

        await(() -> appsFlyer().contains(afUpdate("first_launch_java")) && appsFlyer().contains(afUpdate("jb_first_open")));
        launch();
        assertFalse(GameActivity.mfirstLaunchJava);
    }

    @Test
    public void withoutDevToDevTheStartEventsStillGoOutAndNothingKeepsWaiting() {
        useResources(new GameResource(RuntimeEnvironment.getApplication()) {
            @Override
            public String getString(String key, String defaultValue) {
                // With an empty DevToDev app id, the start events still go out, and the background
                // work of setDefaultConfig ends instead of waiting for a readiness that never
                // comes.
                return key.equals(JAnalyticsManager.DEV2DEV_APP_ID) ? "" : super.getString(key, defaultValue);
            }
        });
        JAnalyticsManager manager = launch().get().m_analyticsManager;

        manager.setDefaultConfig("group_name control");
        manager.sendStartEvents();

        await(() -> appsFlyer().contains(afUpdate("first_launch_java")) && appsFlyer().contains(afUpdate("jb_first_open")));
        awaitNoThreadIn("lambda$setDefaultConfig");
    }

    // 15
    @Test
    public void lookupsAndLifecycleReachTheProviders() {
        ActivityController<GameActivity> controller = launch();
        JAnalyticsManager manager = controller.get().m_analyticsManager;
        RecordingProvider recorder = new RecordingProvider();
        JAnalyticsManager.mAnalyticsProviders.put("Recorder", recorder);

        // The providers put in the map later do not appear in the names string. isAnalyticsEnabled
        // is true for them, but false for ADJUST, which is not registered.
        assertEquals("Dev2Dev,AppsFlyer", manager.getAnalyticsProvidersNames());
        assertTrue(manager.isAnalyticsEnabled("Recorder"));
        assertFalse(manager.isAnalyticsEnabled(JAnalyticsManager.ADJUST));
        assertNotEquals("", manager.getUserId());
        // The referrer connection stays open while the activity runs and is closed on destroy.
        assertEquals(1, InstallReferrerClient.s_openConnections);

        controller.pause().stop().destroy();

        // Lifecycle calls are passed on in the order pause, stop, destroy.
        assertEquals(Arrays.asList("onPause", "onStop", "onDestroy"), recorder.calls);
        assertEquals(0, InstallReferrerClient.s_openConnections);
    }

    @Test
    public void aProviderRegisteredDuringAResumeDoesNotBreakIt() {
        ActivityController<GameActivity> controller = launch();
        RecordingProvider late = new RecordingProvider();
        // This provider adds another entry to the map from inside its own onResume. The resume
        // must finish, and the new entry must stay.
        JAnalyticsManager.mAnalyticsProviders.put("Registering", new RecordingProvider() {
            @Override
            public void onResume() {
                JAnalyticsManager.mAnalyticsProviders.put("Late", late);
            }
        });

        controller.pause().resume();

        assertTrue(JAnalyticsManager.mAnalyticsProviders.containsKey("Late"));
    }
}
