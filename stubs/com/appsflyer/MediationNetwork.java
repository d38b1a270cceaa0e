// Stand-in for the AppsFlyer SDK (an Android library, not served as a jar): see README.
package com.appsflyer;

public enum MediationNetwork {
    APPLOVIN_MAX
}
