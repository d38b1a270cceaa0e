// Stand-in for the Qonversion SDK (billing; an Android library, not served as a jar): see README.
package com.qonversion.android.sdk;

import android.content.Context;

/**
 * There is no store here: a sync finds no purchases, so the user stays unpaid. It keeps the
 * project key it was started with and counts the syncs it was asked for.
 */
public class Qonversion {

    private static volatile Qonversion s_sharedInstance;

    public final String projectKey;
    public volatile int syncCount = 0;

    private Qonversion(String projectKey) {
        this.projectKey = projectKey;
    }

    public static Qonversion initialize(Context context, String projectKey) {
        s_sharedInstance = new Qonversion(projectKey);
        return s_sharedInstance;
    }

    public static Qonversion getSharedInstance() {
        return s_sharedInstance;
    }

    public void syncPurchases() {
        syncCount++;
    }
}
