/*
 * Loads analytics providers by reflection into one shared registry, then fans events, ad revenue,
 * purchases, profile attributes and lifecycle calls out to them. init loads the providers on a
 * CompletableFuture async thread. When loading ends, the same chain notifies the game service,
 * sets m_initTaskComplete and starts linking the APPSFLYER id to DEV2DEV. Most forwarding methods
 * also hop onto async threads and read the static mAnalyticsProviders map, so a call made before
 * init finishes reaches only the providers registered so far. Code that must wait for init polls:
 * setDefaultConfig and sendStartEvents sleep in 100 ms loops, a Timer waits for the ADJUST id and
 * a Handler waits for the APPSFLYER id. The class also keeps the first-run app version, sends a
 * daily "dau" event and passes the install referrer's utm parameters to providers on the first
 * init that requests them.
 */
package com.dalbelio.analytics;

import android.app.Activity;
import android.os.Handler;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.dalbelio.Utils.Utils;
import com.dalbelio.customlib.ICustomLibrary;
import com.dalbelio.doodleeverything.Game;
import com.dalbelio.doodleeverything.GameActivity;
import com.dalbelio.doodleeverything.GameService;
import com.dalbelio.iAnalytics.AnalyticsEverything;
import com.dalbelio.iAnalytics.IAnalyticsListener;
import com.dalbelio.iAnalytics.IAnalyticsProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JAnalyticsManager implements IAnalyticsListener, InstallReferrerStateListener {

    private static final String RESOURCE_STRING = "string";
    private static final String TAG = "!*** AnalyticsManagerJava";
    /**
     * Provider names such as FIREBASE, ADJUST, TENJIN, FACEBOOK, DEV2DEV and APPSFLYER are the
     * keys that initAnalyticsProviders registers under in mAnalyticsProviders, and the values
     * callers pass as providerId to the per-provider methods.
     */
    public final static String GAMEANALYTICS = "GameAnalytics";
    public final static String GAMEANALYTICS_GAMEKEY = "GameAnalyticsGameKey";
    public final static String GAMEANALYTICS_SECRETKEY = "GameAnalyticsSecretKey";
    public final static String FACEBOOK = "FacebookAnalytics";
    public final static String FIREBASE = "Firebase";
    public static final String CUEBIQ = "cuebiq";
    public final static String AMPLITUDE = "Amplitude";
    public static final String DEV2DEV = "Dev2Dev";
    public final static String ADJUST = "Adjust";
    public final static String APPSFLYER = "AppsFlyer";

    public static final String TENJIN = "Tenjin";
    public final static String YANDEX_METRICA = "YandexMetrica";
    public static final String HQSDK = "HQSdk";
    public static final String APPODEAL = "Appodeal";
    public final static String FLURRYANALYTICS = "FlurryAnalytics";
    public final static String FLURRYANALYTICS_SECRETKEY = "FlurryAnalyticsSecretKey";
    /**
     * The resource-name constants, such as TENJIN_SDK_KEY, APPSFLYER_KEY, DEV2DEV_APP_ID and
     * FIREBASE_CUSTOM_AD, name game resources read through Game.getGameResource() during init, not
     * registry entries.
     */
    public final static String AMPLITUDE_ID = "amplitudeID";
    public final static String YANDEX_METRICA_ID="yandexMetricaID";
    public final static String HQSDK_KEY="hqsdk_key";
    public static final String TENJIN_SDK_KEY = "tenjin";
    public static final String APPSFLYER_KEY = "apps_flyer_key";
    public final static String APPLICATION_ID = "applicationID";
    public final static String APPODEAL_ID = "appodeal_id";
    public static final String GDPR = "gdpr";
    public static final String DEV2DEV_APP_ID = "dev2dev";
    public static final String DEV2DEV_AB_TEST_ENABLE = "dev2dev_ab_test_enable";
    public static final String FIREBASE_CUSTOM_AD = "fireabase_custom_ad";

    /**
     * Static, so every instance shares one registry keyed by the name constants above. Providers
     * are added during init on a pool thread and read from whatever thread calls the forwarding
     * methods, so the map is a concurrent one.
     */
    public static Map<String, IAnalyticsProvider> mAnalyticsProviders = new ConcurrentHashMap<String,IAnalyticsProvider>();
    /**
     * Handler() with no arguments binds to the Looper of the thread that constructs this manager,
     * so construction must happen on a Looper thread. startTimer posts here so that the id check
     * and initQonversionImpl run on that thread instead of the Timer thread.
     */
    private Handler m_timerHandler = new Handler();
    private Timer m_timerQonversion;
    private TimerTask m_qonversionTask;
    private ICustomLibrary m_QonversionImpl;
    /**
     * Public and not assigned in this class; while it is null, getAdCampaign returns an empty
     * string.
     */
    public HashMap<String,String> m_tenjinAttributes;
    private InstallReferrerClient m_referrerClient;
    public static final String FB_UTM_SOURCE = "fb_utm_source";
    public static final String FB_UTM_CAMPAIGN = "fb_utm_campaign";
    public static final String FB_UTM_MEDIUM = "fb_utm_medium";
    public static final String DEV2DEV_CHECK_OLD_USERS = "checkOldUsers";

    /**
     * Static and atomic because both event overloads increment it from async threads. Each call
     * takes its own count, and a call whose count is a multiple of 3 also flushes the providers it
     * reaches; e.g. counts 1 and 2 only send, count 3 sends and flushes.
     */
    static AtomicInteger m_adFlushBufferCounter = new AtomicInteger();
    GameService m_gameService;
    /**
     * Volatile because it is set on the async thread at the end of init's thenRun stage and polled
     * from other threads by setDefaultConfig and sendStartEvents.
     */
    private volatile boolean m_initTaskComplete = false;
    CompletableFuture m_initTaskFuture;
    Activity m_mainActivity;
    /**
     * Cached start of the current counted day in epoch millis, as computed in DAU; 0 means it has
     * not yet been loaded from the day_start_time setting.
     */
    long mDayStartTime = 0;

    public JAnalyticsManager(){}

    /**
     * Returns at once. Provider loading runs asynchronously, and the thenRun stage that follows
     * completes the rest of init. Methods called before that stage ends reach only the providers
     * already put into the map.
     */
    public void init(GameService aGameService, Activity mainActivity){
        m_gameService = aGameService;
        m_mainActivity = mainActivity;

        m_initTaskFuture = CompletableFuture.runAsync(() -> {
            initAnalyticsProviders();
        }).thenRun(() -> {
            Log("init complete");
            // The flag is set only after the game service callback returns, so pollers waiting on
            // m_initTaskComplete never see init complete before that callback has run.
            onInitAnalyticsProviders();
            m_initTaskComplete = true;

            // Runs after loading because it needs APPSFLYER and DEV2DEV to be in the map whenever
            // they are going to be registered at all.
            setD2DUserIdFromAppsflyer();
        });
    }

    private void onInitAnalyticsProviders() {
        m_gameService.onInitAnalyticsProviders();
    }

    /**
     * Loads each provider by class name with Class.forName, so a provider whose class is absent
     * throws, is caught and is left out of the map. The order is FIREBASE, ADJUST, an optional
     * TENJIN, FACEBOOK, an optional DEV2DEV, APPSFLYER, then the install-referrer check. Each
     * provider gets a parameter map whose "Context" entry is the main activity.
     */
    private void initAnalyticsProviders() {
        Log("initAnalyticsProviders >>");

        // The first version seen is stored once and reused on every later launch, then passed to
        // FIREBASE and DEV2DEV as initial_app_version. E.g. a first run on 1.2 stores 1.2, and a
        // later run on 1.5 still reports 1.2.
        String initial_app_version = Game.getGameResource().getSetting("initial_app_version", "");
        if (initial_app_version.isEmpty()) {
            initial_app_version = m_gameService.getVersion();
            Game.getGameResource().setSetting("initial_app_version", initial_app_version);
        }

        Log("initial_app_version  " + initial_app_version);

        try {
            AnalyticsEverything instFirebase = (AnalyticsEverything)Class.forName("com.dalbelio.firebase.FirebaseImpl").newInstance();
            if(instFirebase!=null){
                HashMap <String, Object> map = new HashMap<>();
                map.put("Context", m_mainActivity);
                map.put("initial_app_version", initial_app_version);
                map.put("ab_test_group", m_gameService.m_abTestGroup);
                map.put("CUSTOM_AD", Game.getGameResource().getString(FIREBASE_CUSTOM_AD, ""));
                // FIREBASE, ADJUST and APPSFLYER are put in the map only after their init returns,
                // so one whose init throws is not registered. TENJIN, FACEBOOK and DEV2DEV are put
                // in first and stay registered even if their init throws.
                instFirebase.init(this, map);
                mAnalyticsProviders.put(FIREBASE, instFirebase);
                Log ("init Firebase OK");
            }
        }catch (Exception e) {
        }

        try {
            AnalyticsEverything instAdjust = (AnalyticsEverything)Class.forName("com.dalbelio.adjust.AdjustImpl").newInstance();
            if (instAdjust != null) {
                HashMap <String, Object> map = new HashMap<>();
                map.put("Context", m_mainActivity);
                instAdjust.init(this, map);
                mAnalyticsProviders.put(ADJUST, instAdjust);
                Log ("init Adjust OK");
            }
        }catch (Exception e) {
        }

        // TENJIN is created only when its sdk key resource passes Utils.valid; otherwise its class
        // is never loaded.
        String tenjinSdkKey = Game.getGameResource().getString(TENJIN_SDK_KEY, null);
        if (Utils.valid(tenjinSdkKey)) {
            Log("init Tenjin ");
            Log("init Tenjin sdk key: " + tenjinSdkKey);
            try {
                AnalyticsEverything instTenjin = (AnalyticsEverything) Class.forName("com.dalbelio.Tenjin.Tenjin").newInstance();
                if (instTenjin != null) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("Context", m_mainActivity);
                    map.put("sdk_key", tenjinSdkKey);
                    mAnalyticsProviders.put(TENJIN, instTenjin);
                    instTenjin.init(this, map);
                    Log("endCreate tenjin ");
                }
            } catch (Exception e) {
                Log("error create tenjin ");
            }
        }


        Log("init facebook ");
        //facebook
        try {
            AnalyticsEverything instFacebook = (AnalyticsEverything) Class.forName("com.dalbelio.analytics.facebook.FacebookAnalyticsImpl").newInstance();
            if (instFacebook != null) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("Context", m_mainActivity);
                mAnalyticsProviders.put(FACEBOOK, instFacebook);
                instFacebook.init(this, map);
                Log("init facebook ok");
            }
        } catch (Exception e) {
            Log("error init facebook ");
            e.printStackTrace();
        }
        //end facebook

        String dev2dev_appId = Game.getGameResource().getString(DEV2DEV_APP_ID, null);
        // DEV2DEV is skipped when its app id resource is null or empty. The setDefaultConfig and
        // sendStartEvents pollers then stop without it once init completes.
        if(dev2dev_appId != null && !dev2dev_appId.isEmpty()) {
            Log("init dev2dev ");
            try {
                AnalyticsEverything instDev2Dev = (AnalyticsEverything) Class.forName("com.dalbelio.dev2dev.Dev2DevImpl").newInstance();
                if (instDev2Dev != null) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("Context", m_mainActivity);
                    map.put("appId", dev2dev_appId);
                    map.put("initial_app_version", initial_app_version);
                    map.put("dev2dev_ab_test_enable", Game.getGameResource().getBoolean(DEV2DEV_AB_TEST_ENABLE, false));
                    map.put("checkOldUsers", Game.getGameResource().getBoolean(DEV2DEV_CHECK_OLD_USERS, false));
                    mAnalyticsProviders.put(DEV2DEV, instDev2Dev);
                    instDev2Dev.init(this, map);
                    Log("init dev2dev ok");
                }
            } catch (Exception e) {
                Log("error create dev2dev ");
                e.printStackTrace();
            }
        }

        try {
            AnalyticsEverything instAppsFlyer = (AnalyticsEverything) Class.forName("com.dalbelio.Metrica.AppsFlyerImpl").newInstance();
            if (instAppsFlyer != null) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("Context", m_mainActivity);
                // The key is null when the resource is missing, and it is passed on as is.
                String apps_flyer_key = Game.getGameResource().getString(APPSFLYER_KEY, null);
                map.put("apps_flyer_key", apps_flyer_key);
                instAppsFlyer.init(this, map);
                mAnalyticsProviders.put(APPSFLYER, instAppsFlyer);
            }
        } catch (Exception e) {
            Log("FatalError: Create AppsFlyer Analytics analytics system");
        }

        // Runs after every provider is registered. The referrer result arrives later through
        // onInstallReferrerSetupFinished, and the parsed values can then reach FIREBASE and
        // DEV2DEV through setUserPrefs.
        checkInstallReferrer();
        Log("initAnalyticsProviders <<");
    }

    /**
     * Sends on an async thread, so the caller never blocks. Only registered providers that report
     * IsInitialized get the event; the others are skipped for this call.
     */
    public void event(String eventName){
        CompletableFuture.runAsync(() -> {
            Log("**********  eventName: " + eventName);
            int count = m_adFlushBufferCounter.incrementAndGet();
            for (IAnalyticsProvider provider : mAnalyticsProviders.values()) {
                if (provider != null && provider.IsInitialized()) {
                    provider.Event(eventName);
                    if (count % 3 == 0)
                        provider.FlushBuffer();
                }
            }
        });
    }


    /**
     * Forwards to every registered provider without checking IsInitialized. It shares the counter
     * with the other overload, so every third call across both overloads flushes.
     */
    public void event(String eventName, Map<String,Object> params){
        CompletableFuture.runAsync(() -> {
            Log("*************  eventName_params: "+ eventName);
            int count = m_adFlushBufferCounter.incrementAndGet();
            for (IAnalyticsProvider provider : mAnalyticsProviders.values()) {
                provider.Event(eventName, params);
                if (count % 3 == 0)
                    provider.FlushBuffer();

            }
        });
    }

    /**
     * Purchase events go out on an async thread. The purchase sync below runs on the caller's
     * thread, and only after initQonversionImpl has created the library.
     */
    public void eventInAppPurchased(HashMap<String,String> params){
        CompletableFuture.runAsync(() -> {
            for (IAnalyticsProvider provider : mAnalyticsProviders.values()) {
                Log(provider.toString());
                provider.EventInApp(AnalyticsEverything.Events.EVENT_BUY_INAPP, params);
            }
        });

        if(m_QonversionImpl != null){
            m_QonversionImpl.syncPurchases();
        }
    }
    /**
     * Forwards a verified purchase only to ADJUST, and only when the adjust_inapp_event game
     * resource is true. Unverified purchases, or a missing ADJUST provider, are ignored.
     */
    @Override
    public void verifyInAppCallback(boolean is_verify, Map<String,String> params){
        Log("verifyInAppCallback");
        CompletableFuture.runAsync(() -> {
            if (getResourceBoolean("adjust_inapp_event", false)) {
                IAnalyticsProvider adjustProvider = mAnalyticsProviders.get(ADJUST);
                if (is_verify && adjustProvider != null) {
                    adjustProvider.OnVerifiedInApp(params);
                }
            }
        });
    }

    /**
     * Forwards the permission result only to a provider registered under the GDPR key. Exceptions
     * thrown by that provider are swallowed.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log("onRequestPermissionsResult>>");
        try {
            IAnalyticsProvider gdpr = mAnalyticsProviders.get(GDPR);
            if (gdpr != null) {
                Log("gdpr not null");
                gdpr.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } else {
                Log("gdpr is null");
            }
        } catch (Exception e) {

        }
    }

    /**
     * Lifecycle calls run synchronously on the caller's thread. After every provider gets
     * onResume, DAU decides whether to send "dau" straight to all providers. This bypasses
     * event(), so it neither checks IsInitialized nor advances the flush counter.
     */
    public void onResume(){
        for (IAnalyticsProvider provider : mAnalyticsProviders.values()) {
            provider.onResume();
        }

        if (DAU()) {
            Log("is dau");
            for (IAnalyticsProvider provider : mAnalyticsProviders.values()) {
                provider.Event("dau");
            }
        } else {
            Log("no dau");
        }
    }

    public void onPause(){
        for (IAnalyticsProvider provider : mAnalyticsProviders.values()) {
            provider.onPause();
        }
    }
    public void onStop(){
        for (IAnalyticsProvider provider : mAnalyticsProviders.values()) {
            provider.onStop();
        }
    }

    /**
     * Ends the referrer connection, cancels the ADJUST id timer and removes a pending APPSFLYER id
     * retry before the providers are destroyed, so those loops schedule no further retries.
     */
    public void onDestroy(){
        if(m_referrerClient != null)
            m_referrerClient.endConnection();
        if(m_timerQonversion != null)
            m_timerQonversion.cancel();
        appsflyerHandler.removeCallbacks(appsflyerRunnable);
        for (IAnalyticsProvider provider : mAnalyticsProviders.values()) {
            provider.onDestroy();
        }
    }
    // utils

    // Returns true once per Moscow calendar day (first call or more than a day since the stored day start)
    boolean DAU(){

        Log("check dau");
        Date today_date = new Date();

        SimpleDateFormat day_sdf = new SimpleDateFormat("yyyy-MM-dd");

        // The stored day start is loaded from settings once per instance; after that the cached
        // field is used.
        if (mDayStartTime == 0) {
            mDayStartTime = Game.getGameResource().getSettingLong("day_start_time", 0);
        }



        // No stored value means this is the first check ever: record today's midnight in that time
        // zone and count this call.
        if (mDayStartTime == 0) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Moscow"));
            calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE),0,0,0 );
            mDayStartTime = calendar.getTimeInMillis();
            Game.getGameResource().setSettingLong("day_start_time", mDayStartTime);
            return true;
        }

        Calendar currentCalendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Moscow"));

        // Seconds since the stored midnight. E.g. with midnight of day D stored, a call at D 23:59
        // gives 86340 and is not counted; a call at D+1 00:30 gives 88200, so it counts and the
        // start moves to D+1 midnight.
        long diffSec = (currentCalendar.getTimeInMillis() - mDayStartTime)/1000 ;
        Log("current diff sec: "+ diffSec);

        // Because the comparison is strict, exactly 86400 seconds after the stored midnight does
        // not yet count.
        if (diffSec > 86400) {
            currentCalendar.set(currentCalendar.get(Calendar.YEAR),currentCalendar.get(Calendar.MONTH),currentCalendar.get(Calendar.DATE),0,0,0 );
            mDayStartTime = currentCalendar.getTimeInMillis();
            Game.getGameResource().setSettingLong("day_start_time", mDayStartTime);
            Log("new day current time:"+day_sdf.format(today_date));
            return true;
        }

        return false;
    }

    @Override
    public boolean getResourceBoolean(String resId, boolean defaultValue) {
        return Game.getGameResource().getBoolean(resId, defaultValue);
    }
    /**
     * Reads an Android string resource by name through reflection on the app's R class and returns
     * defaultValue when the lookup fails. The one-argument overload below reads game resources
     * instead.
     */
    private String getResourceString(String resId, String defaultValue){
        try {
            int resourceId = getResourceId(resId);
            return m_mainActivity.getResources().getString(resourceId);
        } catch (Exception e) {
            Log("Can't get resource " + resId + e);
        }
        return defaultValue;
    }
    /**
     * Resolves <packageName>.R$string and reads the static int field named resourceName; a missing
     * class or field surfaces as one of the declared exceptions.
     */
    private int getResourceId(String resourceName) throws NoSuchFieldException, ClassNotFoundException, IllegalArgumentException, IllegalAccessException {
        return Class.forName(m_mainActivity.getPackageName()+".R$"+RESOURCE_STRING).getField(resourceName).getInt(null);
    }

    /**
     * Bridges provider preference reads to the game's long settings; the int default widens to
     * long.
     */
    @Override
    public long getUserSharedPreferences (String key, int defValue){
        return Game.getGameResource().getSettingLong(key, defValue);
    }

    @Override
    public void setUserSharedPreferences (String key, int val){
        Game.getGameResource().setSettingLong(key, val);
    }

    /**
     * Both scalar setUserPrefs overloads write synchronously to DEV2DEV only, and do nothing when
     * it is not registered.
     */
    @Override
    public void setUserPrefs (String key, int val){
        IAnalyticsProvider provider = mAnalyticsProviders.get(DEV2DEV);
        if(provider != null)
            provider.setProfileAttribute(key, val);
    }

    @Override
    public void setUserPrefs (String key, String val){
        IAnalyticsProvider provider = mAnalyticsProviders.get(DEV2DEV);
        if(provider != null)
            provider.setProfileAttribute(key, val);
    }

    /**
     * Runs on an async thread and reaches DEV2DEV only, so nothing happens when that provider is
     * absent.
     */
    @Override
    public void сoncatUserPrefs (String key, String val){

        CompletableFuture.runAsync(() -> {
            IAnalyticsProvider provider = mAnalyticsProviders.get(DEV2DEV);
            if(provider != null)
                provider.concatProfileAttribute(key, val);
        });
    }

    /**
     * The map form reaches both FIREBASE and DEV2DEV on an async thread, and a null map is
     * ignored. parseReferrer uses this overload.
     */
    @Override
    public void setUserPrefs (Map<String, String> params){
        CompletableFuture.runAsync(() -> {
            if(params!=null)
            {
                IAnalyticsProvider provider = mAnalyticsProviders.get(FIREBASE);
                if(provider != null)
                    provider.setProfileAttribute(params);

                IAnalyticsProvider providerD2D = mAnalyticsProviders.get(DEV2DEV);
                if(providerD2D != null)
                    providerD2D.setProfileAttribute(params);
            }
        });


    }

    /**
     * ADJUST takes priority. When it is registered, its id is returned even if null, with no
     * fallback to APPSFLYER. The empty string comes back only when neither is registered; e.g.
     * with both registered and ADJUST returning null, the result is null.
     */
    public String getUserId(){

        if(mAnalyticsProviders.containsKey(ADJUST)) {
            IAnalyticsProvider adjProvider = mAnalyticsProviders.get(ADJUST);
            String adj_id  = adjProvider.getUserId();
            if (adj_id!=null)
            {
                Log("adjust user id: "+adj_id);
            }
            else
            {
                Log("adjust user id is null ! ");
            }
            return adj_id;
        }
        else
            if(mAnalyticsProviders.containsKey(APPSFLYER)) {
                IAnalyticsProvider appsflyerProvider = mAnalyticsProviders.get(APPSFLYER);
                String appsflyer_id  = appsflyerProvider.getUserId();
                if (appsflyer_id!=null)
                {
                    Log("appsflyer user id: "+appsflyer_id);
                }
                else
                {
                    Log("appsflyer user id is null ! ");
                }
                return appsflyer_id;
            }



        return "";
    }
    /**
     * True when the name is registered with a provider. It says nothing about whether that
     * provider has finished initializing; isAnalyticsProvidersReady checks that.
     */
    public boolean isAnalyticsEnabled( String provider){
       return (mAnalyticsProviders.containsKey(provider)
                && mAnalyticsProviders.get(provider) != null);
    }

    /**
     * Returns the t_campaign attribute, or an empty string when the attributes are null or lack
     * that entry.
     */
    public String getAdCampaign(){
        if (m_tenjinAttributes !=null && m_tenjinAttributes.containsKey("t_campaign"))
            return m_tenjinAttributes.get("t_campaign");

        return "";
    }
    /**
     * Uses the one-argument getResourceString, so the names come from the analytics_libs game
     * resource and default to an empty string.
     */
    public String getAnalyticsProvidersNames(){
        String r = getResourceString("analytics_libs");
        Log(r);
        return r;
    }

    /**
     * An unknown provider id reports false, and so does a registered provider that is still
     * initializing.
     */
    public boolean isAnalyticsProvidersReady(String providerId){
        IAnalyticsProvider provider = mAnalyticsProviders.get(providerId);
        if(provider != null)
            return provider.IsInitialized();
        else
            return false;
    }

    /**
     * Targets one provider by id, and a null or empty params map is sent as a plain event. It
     * neither checks IsInitialized nor touches the flush counter.
     */
    public void analyticsEvent(String providerId, String eventName, Map<String, Object> params){
        CompletableFuture.runAsync(()->{
            IAnalyticsProvider provider = mAnalyticsProviders.get(providerId);
            if(provider != null){
                if(params == null || params.isEmpty()) {
                    provider.Event(eventName);
                }
                else {
                    provider.Event(eventName,params);
                }
            }
        });
    }

    /**
     * Single-provider dispatch on an async thread; an unknown id is ignored.
     */
    public void analyticsVideoCountEvent(String providerId, String eventName){
        CompletableFuture.runAsync(()->{
            IAnalyticsProvider provider = mAnalyticsProviders.get(providerId);
            if(provider != null){
                provider.EventVideoCount(eventName);
            }
        });
    }




    /**
     * Same single-provider dispatch as analyticsVideoCountEvent; an unknown id is ignored.
     */
    public void tutorialProgress(String providerId, String progressName){
        CompletableFuture.runAsync(()->{
            IAnalyticsProvider provider = mAnalyticsProviders.get(providerId);
            if(provider != null){
                provider.tutorialProgress(progressName);
            }
        });
    }

    /**
     * params is logged via toString on the caller's thread before the hop, so it must not be null.
     * Only initialized providers get the revenue event.
     */
    public void eventAdRevenue(Map<String, Object> params){
        Log("eventName_adRevenue: params: "+ params.toString());
        CompletableFuture.runAsync(() -> {
            for (IAnalyticsProvider provider : mAnalyticsProviders.values()) {
                if(provider != null && provider.IsInitialized())
                    provider.EventAdRevenue(params);
            }
        });

    }

    /**
     * Single-provider form that does not check IsInitialized; params must still be non-null for
     * the log line.
     */
    public void eventAdRevenue(String providerId, Map<String, Object> params){
        Log("eventName_adRevenue: providerId: "+ providerId+"   params: "+ params.toString());
        CompletableFuture.runAsync(() -> {
            IAnalyticsProvider provider = mAnalyticsProviders.get(providerId);
            if(provider != null)
                provider.EventAdRevenue(params);
        });

    }

    /**
     * Passes only the object stored under "maxAd" to TENJIN. If TENJIN is missing or there is no
     * maxAd entry, nothing is sent.
     */
    public void AdRevenueEventForTenjin(Map<String, Object> params){
        CompletableFuture.runAsync(()->{
            IAnalyticsProvider provider = mAnalyticsProviders.get(TENJIN);
            if(provider != null){
                Object tenjinMaxAdData = params.get("maxAd");
                if(tenjinMaxAdData != null)
                    provider.EventAdRevenueMaxAd(tenjinMaxAdData);
            }
        });
    }

    /**
     * Reads qonversionKey from game resources and returns at once when it is empty. When ADJUST is
     * registered, creation waits for a non-empty user id: startTimer polls and calls back into
     * this method, which then adds the id as adjustUserId.
     */
    public void initQonversionImpl(){
        String key = getResourceString("qonversionKey");
        if(key.isEmpty())
            return;
        Log("initQonversionImpl");
        boolean waitAdjustId = isAnalyticsEnabled(ADJUST);
        boolean waitTenjinId =  isAnalyticsEnabled(TENJIN);
        if(waitAdjustId){
            // getUserId returns ADJUST's id here, because ADJUST is registered.
            String id = getUserId();
            if(id == null || id.isEmpty()) {
                Log("Adjust user id is empty");
                startTimer();
                return;
            }
        }

        HashMap <String, Object> map = new HashMap<>();
        map.put("Activity", m_mainActivity);
        map.put("AnalyticsManager", this);
        if(waitAdjustId){
            String id = getUserId();
            if(id != null && !id.isEmpty())
                map.put("adjustUserId", id);
        }
        map.put("projectKey", getResourceString("qonversionKey"));
        try{
            // The library is loaded by class name. If its class is absent, the exception is logged
            // and m_QonversionImpl keeps its previous value, so eventInAppPurchased skips the sync
            // while it is null.
            m_QonversionImpl = (ICustomLibrary) Class.forName("com.dalbelio.qonversion.QonversionImpl").newInstance();
            if(m_QonversionImpl != null) {
                Log("initQonversionImpl : found Qonversion" );
                m_QonversionImpl.createImpl(map);
            } else
                Log("initQonversionImpl : not found Qonversion" );

        }catch (Exception e){
            e.printStackTrace();
            Log("====QonversionImpl init err");
        }
    }

    /**
     * The first check comes after 5 s, then one every 5 s. The TimerTask runs on the Timer's own
     * thread, so it posts to m_timerHandler. The timer is cancelled before initQonversionImpl is
     * called again, which then finds the id and starts no new timer.
     */
    private void startTimer() {
        Log("====start wait adjust user id");
        m_timerQonversion = new Timer();
        m_qonversionTask = new TimerTask() {
            @Override
            public void run() {
                m_timerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log("====run wait adjust user id");
                        String adj_id = getUserId();
                        if(adj_id != null && !adj_id.isEmpty()) {
                            Log("adjust user id: " + adj_id);
                            m_timerQonversion.cancel();

                            Log("====stop wait adjust user id");
                            initQonversionImpl();
                        }
                    }
                });
            }
        };

        m_timerQonversion.schedule(m_qonversionTask, 5000, 5000);
    }

    public String getResourceString(String resId){
        return Game.getGameResource().getString(resId, "");
    }

    /**
     * Takes group_name, defaulting to an empty string when params is null or lacks it, and passes
     * it with the success flag to the game service.
     */
    @Override
    public void onAbTestConfigUpdate(boolean successful, Map<String, String> params) {
        Log("onAbTestConfigUpdate: successful: " + successful);
        String groupName = "";
        if(params!=null && params.containsKey("group_name")){
            groupName = params.get("group_name");
        }
        Log(groupName);
        m_gameService.onAbTestConfigUpdate(successful, groupName);

    }

    @Override
    public void onAbTestConfigReceived() {
        m_gameService.onAbTestConfigReceived();
    }

    public void setDefaultConfig(String defaultConfig){
        Log("setDefaultConfig >>");
        // Polls every 100 ms on a pool thread and hands defaultConfig to Dev2Dev once init is
        // complete and Dev2Dev is registered. Init registers every provider, so the loop stops
        // then, with or without Dev2Dev.
        CompletableFuture.runAsync(()->{
            boolean stop = false;
            try {
                while(stop == false){
                    if(m_initTaskComplete == true) {
                        if (mAnalyticsProviders.containsKey(DEV2DEV)) {
                            IAnalyticsProvider d2d = mAnalyticsProviders.get(DEV2DEV);
                            d2d.setDefaultConfig(defaultConfig);
                            Log("stop wait init dev2dev2");
                        }
                        stop = true;
                    } else {
                        Log("wait init dev2dev2_1");
                    }
                    // The sleep also runs once after stop is set, so the loop exits about 100 ms
                    // after the hand-off.
                    Thread.sleep(100);
                }
            }
            catch (InterruptedException e) {e.printStackTrace();}
        });
        Log("setDefaultConfig <<");
    }

    private void checkInstallReferrer(){
        Log("checkInstallReferrer>>");
        // The flag is saved before connecting, so the referrer is requested only on the first init
        // that sees it unset, even if that connection later fails or returns no referrer.
        boolean referrerRequested = Game.getGameResource().getSettingBoolean("checkInstallReferrer", false);
        if(referrerRequested == false) {
            Log("checkInstallReferrer1");
            Game.getGameResource().setSettingBoolean("checkInstallReferrer", true);
            m_referrerClient = InstallReferrerClient.newBuilder(m_mainActivity).build();
            m_referrerClient.startConnection(this);
        }
        Log("checkInstallReferrer<<");
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // Only OK reads the referrer and ends the connection here. Other codes, or a
        // RemoteException, leave the connection for onDestroy to end.
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                try {
                    ReferrerDetails details = m_referrerClient.getInstallReferrer();
                    String referrerUrl = details.getInstallReferrer();
                    Log("Referrer: "+referrerUrl);
                    parseReferrer(referrerUrl);
                    m_referrerClient.endConnection();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                // API not available on the current Play Store app.
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                // Connection couldn't be established.
                break;
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {

    }
    // Collects utm_* referrer parameters as jb_* user properties
    private void parseReferrer(String referrer){
        // E.g. "utm_source=abc&utm_medium=cpc&ref=9" gives jb_source=abc and jb_medium=cpc, and
        // ref is skipped. A utm_ key must start the string or follow "&", values are not
        // URL-decoded, a repeated name keeps its last value, and an empty result is still passed
        // on.
        Pattern pattern = Pattern.compile("(^|&)utm_([^&=]+)=([^&]*)");
        Matcher matcher = pattern.matcher(referrer);
        Map<String, String> params = new HashMap();
        while (matcher.find()){
            String name = matcher.group(2);
            String value = matcher.group(3);
            params.put("jb_"+name, value);
        }
        setUserPrefs(params);
    }

    public void sendStartEvents(){
        Log("sendStartEvents");

        // The first-launch events wait until Dev2Dev exists and is initialized, polling every 100
        // ms, or until init is complete without Dev2Dev. They go through event(), so they also
        // count toward the flush counter.
        CompletableFuture.runAsync(()->{
            boolean stop = false;
            try {
                while(stop == false){
                    IAnalyticsProvider d2d = mAnalyticsProviders.get(DEV2DEV);
                    if(d2d!= null &&d2d.IsInitialized() || m_initTaskComplete && !mAnalyticsProviders.containsKey(DEV2DEV)) {
                        // The first-launch flag is read only when the wait ends, so both events go
                        // out together or not at all.
                        if (GameActivity.mfirstLaunchJava){
                            Log("send event !");
                            event("first_launch_java");
                            event("jb_first_open");
                        }
                        stop = true;
                        Log("stop wait dev2dev2");
                    } else {
                        Log("wait init dev2dev2_2");
                    }

                    Thread.sleep(100);
                }
            }
            catch (InterruptedException e) {e.printStackTrace();}
        });

        Log("==========================================<<");
    }



    /**
     * Called at the end of init on the async thread, but the retries run on appsflyerHandler,
     * which belongs to the thread that constructed this manager. It retries every second until
     * DEV2DEV is initialized and APPSFLYER has a non-empty id, then stores that id as the
     * ad_tracker_id attribute through setUserPrefs(String, String).
     */
    void setD2DUserIdFromAppsflyer(){
        if(mAnalyticsProviders.containsKey(APPSFLYER) && mAnalyticsProviders.containsKey(DEV2DEV)) {
            appsflyerRunnable = new Runnable() {
                public void run() {
                    String appsflyer_id = mAnalyticsProviders.get(APPSFLYER).getUserId();
                    if (mAnalyticsProviders.get(DEV2DEV).IsInitialized() && appsflyer_id != null && !appsflyer_id.isEmpty())
                        setUserPrefs("ad_tracker_id", appsflyer_id);
                    else {
                        appsflyerHandler.postDelayed(appsflyerRunnable, 1000);
                    }
                }
            };

            appsflyerHandler.post(appsflyerRunnable);
        }
    }
    Handler appsflyerHandler = new Handler();
    Runnable appsflyerRunnable;
    /**
     * The body is empty, so every message is discarded, though the string concatenations at call
     * sites are still evaluated.
     */
    private void Log(String str) {
    }
}
