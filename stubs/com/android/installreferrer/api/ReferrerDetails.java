// Stand-in for the Play Store install referrer library (an Android library, not served as a jar): see README.
package com.android.installreferrer.api;

public class ReferrerDetails {

    private final String m_installReferrer;

    public ReferrerDetails(String installReferrer) {
        m_installReferrer = installReferrer;
    }

    public String getInstallReferrer() {
        return m_installReferrer;
    }
}
