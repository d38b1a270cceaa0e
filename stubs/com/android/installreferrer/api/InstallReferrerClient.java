// Stand-in for the Play Store install referrer library (an Android library, not served as a jar): see README.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.RemoteException;

/**
 * There is no Play Store here: the install's referrer is whatever {@link #setInstallReferrer}
 * was given, and without one the feature is not supported.
 */
public class InstallReferrerClient {

    public static class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
    }

    private static volatile String s_installReferrer;
    /** Connections started and not yet ended, over all clients. */
    public static volatile int s_openConnections = 0;

    private boolean m_connected = false;

    /** What the store would report for this install, as a test or a try sets it. */
    public static void setInstallReferrer(String referrer) {
        s_installReferrer = referrer;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        m_connected = true;
        s_openConnections++;
        listener.onInstallReferrerSetupFinished(s_installReferrer != null
                ? InstallReferrerResponse.OK : InstallReferrerResponse.FEATURE_NOT_SUPPORTED);
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        return new ReferrerDetails(s_installReferrer);
    }

    public void endConnection() {
        if (m_connected) {
            m_connected = false;
            s_openConnections--;
        }
    }

    public static class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }
}
