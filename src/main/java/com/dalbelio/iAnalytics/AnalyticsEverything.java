package com.dalbelio.iAnalytics;

import android.content.Context;

import java.util.Map;

/**
 * Base of the analytics providers: keeps the manager and the context handed to init, and gives
 * calls that a provider does not support a default that does nothing.
 */
public abstract class AnalyticsEverything implements IAnalyticsProvider {

    public enum Events {
        EVENT_BUY_INAPP
    }

    protected IAnalyticsListener m_analyticsManager;
    protected Context m_context;
    // Set by the provider, often from its SDK's own thread.
    protected volatile boolean m_initialized = false;

    public void init(IAnalyticsListener manager, Map<String, Object> args) {
        m_analyticsManager = manager;
        m_context = (Context) args.get("Context");
    }

    @Override
    public boolean IsInitialized() {
        return m_initialized;
    }

    @Override
    public void OnVerifiedInApp(Map<String, String> params) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void setProfileAttribute(String attrName, boolean attrValue) {
    }

    @Override
    public void setProfileAttribute(String attrName, int attrValue) {
    }

    @Override
    public void setProfileAttribute(String attrName, String attrValue) {
    }

    @Override
    public void setProfileAttribute(Map<String, String> params) {
    }

    @Override
    public void concatProfileAttribute(String attrName, String attrValue) {
    }

    @Override
    public String getUserId() {
        return null;
    }
}
