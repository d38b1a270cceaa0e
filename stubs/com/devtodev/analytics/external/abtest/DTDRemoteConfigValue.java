// Stand-in for the DevToDev analytics SDK (not on Maven Central): see README.
package com.devtodev.analytics.external.abtest;

public class DTDRemoteConfigValue {

    private final Object m_value;

    public DTDRemoteConfigValue(Object value) {
        m_value = value;
    }

    public String getStringValue() {
        return m_value == null ? null : m_value.toString();
    }
}
