// Stand-in for the AppsFlyer SDK (an Android library, not served as a jar): see README.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Nothing leaves the machine: each event is recorded in {@link #sent}, as a list of its name and
 * arguments. The install's id is made once and kept in the app's preferences.
 */
public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public final List<List<Object>> sent = Collections.synchronizedList(new ArrayList<>());
    public String devKey;
    public boolean started;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setDebugLog(boolean debug) {
    }

    public void init(String key, Object conversionListener, Context context) {
        devKey = key;
    }

    public void start(Context context) {
        started = true;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        sent.add(Arrays.asList("logEvent", eventName, new HashMap<>(eventValues)));
    }

    public void logAdRevenue(AFAdRevenueData data, Map<String, Object> additionalParameters) {
        sent.add(Arrays.asList("logAdRevenue", data.monetizationNetwork, data.mediationNetwork,
                data.currencyIso4217Code, data.revenue, new HashMap<>(additionalParameters)));
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE);
        synchronized (this) {
            String uid = preferences.getString("uid", null);
            if (uid == null) {
                uid = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong());
                preferences.edit().putString("uid", uid).apply();
            }
            return uid;
        }
    }
}
