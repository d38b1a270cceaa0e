/*
 * Forwards analytics calls to the AppsFlyer SDK through the AnalyticsEverything interface. init
 * must run first. It reads the key from initValues, starts the SDK with the context held by the
 * base class, and starts observing Google Play purchases. It also opens a session by storing a
 * random UUID and the start time. Event sends any name as a parameter of one fixed event.
 * EventAdRevenue reports ad revenue twice: as an ad-revenue record and as an "impression" event,
 * both carrying the same session fields. getUserId returns the SDK's own device id.
 */
package com.dalbelio.Metrica;

import com.appsflyer.AFAdRevenueData;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.MediationNetwork;
import com.appsflyer.api.PurchaseClient;
import com.appsflyer.api.Store;
import com.dalbelio.iAnalytics.AnalyticsEverything;
import com.dalbelio.iAnalytics.IAnalyticsListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerImpl extends AnalyticsEverything {

    private static final String TAG = "!*** Appsflyer";
    /**
     * Stays null until init runs, so Event drops every call made before init or made after init
     * with an empty or missing key.
     */
    String apps_flyer_key;
    /**
     * Both session fields are reset on each init and read by EventAdRevenue to tag revenue with
     * the session id and uptime.
     */
    String mSessionUUID = "";
    long mStartSessionTime = 0;

    PurchaseClient purchaseClient;

    private void Log(String str) {
    }

    @Override
    public void init(IAnalyticsListener listener, Map<String, Object> initValues) {
        super.init(listener, initValues);

        // A non-String value under "apps_flyer_key" throws ClassCastException here, before the SDK
        // is started. A missing key gives null.
        apps_flyer_key = (String) initValues.get("apps_flyer_key");
        AppsFlyerLib.getInstance().setDebugLog(false);
        // The null second argument means no conversion listener is registered.
        AppsFlyerLib.getInstance().init(apps_flyer_key, null, m_context);

        AppsFlyerLib.getInstance().start(m_context);

        // Purchases made through the Google Play store are logged automatically against production
        // rather than sandbox.
        this.purchaseClient = new PurchaseClient.Builder(m_context, Store.GOOGLE)
                .autoLogInApps(true)
                .setSandbox(false)
                .build();
        purchaseClient.startObservingTransactions();

        m_initialized = true;

        // Each init starts a new session id, so revenue events after a second init carry a
        // different id and an uptime counted from that init.
        mSessionUUID = UUID.randomUUID().toString();
        mStartSessionTime = System.currentTimeMillis();

        Log("init");
    }

    @Override
    public void Event(String nameEvent) {

        // Example: Event("level_5") before init, or Event("") after it, sends nothing.
        if (m_context != null
                && apps_flyer_key != null && apps_flyer_key.length() != 0
                && nameEvent != null && nameEvent.length() != 0) {

            Log("Event name = " + nameEvent);
            try {
                Map<String, Object> eventValue = new HashMap<>();
                // The event is always logged as "af_update", with the caller's name carried in
                // "af_param_1". Different names therefore share one event type.
                eventValue.put("af_param_1", nameEvent);

                // Any exception from the SDK call is swallowed, so a failed send is silent to the
                // caller.
                AppsFlyerLib.getInstance().logEvent(m_context.getApplicationContext(),
                        "af_update",
                        eventValue);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void Event(String nameEvent, Map<String, Object> params) {

    }

    @Override
    public void EventVideoCount(String nameEvent) {

    }

    @Override
    public void tutorialProgress(String progressId) {

    }

    @Override
    public void EventInApp(Events type, Map<String, String> params) {

    }

    @Override
    public void EventAdRevenue(Map<String, Object> iAnalyticsAdRevenueData) {
        Log("ADRevenue");

        try {

            Map<String, Object> params = new HashMap<String, Object>();

            // Capitalised input keys are renamed to lower snake case. A missing key still puts its
            // output key, with a null value.
            params.put("country",       (String) iAnalyticsAdRevenueData.get("Country"));
            params.put("ad_unit",       (String) iAnalyticsAdRevenueData.get("UnitId"));
            params.put("placement",     (String) iAnalyticsAdRevenueData.get("Placement"));
            params.put("ad_type",       (String) iAnalyticsAdRevenueData.get("AdType"));
            // Optional fields are added only when the caller supplied them, so the output has no
            // null entries for these three.
            if (iAnalyticsAdRevenueData.containsKey("RevenuePrecision")) {
                params.put("revenue_precision",       (String) iAnalyticsAdRevenueData.get("RevenuePrecision"));
            }
            if (iAnalyticsAdRevenueData.containsKey("NetworkPlacement")) {
                params.put("network_placement", (String) iAnalyticsAdRevenueData.get("NetworkPlacement"));
            }
            if (iAnalyticsAdRevenueData.containsKey("DspName")) {
                params.put("dsp_name", (String) iAnalyticsAdRevenueData.get("DspName"));
            }
            // "Platform" must be present: a missing value throws NullPointerException here, the
            // catch below takes it, and nothing is sent.
            params.put("mediation_id",  ((String) iAnalyticsAdRevenueData.get("Platform")).toLowerCase());


            // Example: init at 1,000,000 ms and a call at 1,065,000 ms give session_uptime
            // "65000".
            long sessionUptime = System.currentTimeMillis() - mStartSessionTime;
            params.put("session_id", mSessionUUID);
            params.put("session_uptime", Long.toString(sessionUptime));

            // "Revenue" must be stored as a Double. A Float or Integer throws ClassCastException
            // and nothing is sent.
            Double revenue = (Double) iAnalyticsAdRevenueData.get("Revenue");

            // The currency is fixed to USD and the mediation network is fixed to one constant,
            // whatever "Platform" holds.
            AFAdRevenueData afAdRevenueData = new AFAdRevenueData((String) iAnalyticsAdRevenueData.get("Network"), MediationNetwork.APPLOVIN_MAX, "USD", revenue);
            AppsFlyerLib.getInstance().logAdRevenue(afAdRevenueData, params);

            // revenue and network_name are added after the ad-revenue call, for use in the
            // impression event.
            params.put("revenue", revenue.toString());
            params.put("network_name", (String) iAnalyticsAdRevenueData.get("Network"));

            // The impression event gets its own copy of the map, so later changes to params do not
            // reach it.
            HashMap<String, Object> impressionParams = new HashMap<>(params);
            AppsFlyerLib.getInstance().logEvent(m_context.getApplicationContext(), "impression", impressionParams);

            Log("send event ad revenue:" + revenue + "  params: " + params.toString());

        } catch (Exception e) {
            Log(e.toString());
        }
    }

    @Override
    public void EventAdRevenueMaxAd(Object maxAd) {

    }

    @Override
    public void FlushBuffer() {

    }

    @Override
    public String getUserId() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(m_context);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void setDefaultConfig(String keyValue) {

    }
}
