// Stand-in for the AppsFlyer purchase connector (an Android library, not served as a jar): see README.
package com.appsflyer.api;

import android.content.Context;

/**
 * Observes the store's transactions; there is no store on this machine, so none arrive.
 */
public class PurchaseClient {

    public final Store store;
    public final boolean autoLogInApps;
    public final boolean sandbox;
    public boolean observing;

    private PurchaseClient(Builder builder) {
        store = builder.m_store;
        autoLogInApps = builder.m_autoLogInApps;
        sandbox = builder.m_sandbox;
    }

    public void startObservingTransactions() {
        observing = true;
    }

    public static class Builder {

        private final Store m_store;
        private boolean m_autoLogInApps;
        private boolean m_sandbox;

        public Builder(Context context, Store store) {
            m_store = store;
        }

        public Builder autoLogInApps(boolean autoLog) {
            m_autoLogInApps = autoLog;
            return this;
        }

        public Builder setSandbox(boolean sandbox) {
            m_sandbox = sandbox;
            return this;
        }

        public PurchaseClient build() {
            return new PurchaseClient(this);
        }
    }
}
