// Stand-in for the AppsFlyer SDK (an Android library, not served as a jar): see README.
package com.appsflyer.api;

public enum Store {
    GOOGLE
}
