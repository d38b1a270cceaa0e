// Stand-in for the DevToDev analytics SDK (not on Maven Central): see README.
package com.devtodev.analytics.external.analytics;

import java.util.Map;
import java.util.TreeMap;

/**
 * Typed parameters of a custom event; each value keeps the type it was added with.
 */
public class DTDCustomEventParameters {

    private final Map<String, Object> m_parameters = new TreeMap<>();

    public void add(String key, int value) {
        m_parameters.put(key, value);
    }

    public void add(String key, boolean value) {
        m_parameters.put(key, value);
    }

    public void add(String key, float value) {
        m_parameters.put(key, value);
    }

    public void add(String key, String value) {
        m_parameters.put(key, value);
    }

    public Map<String, Object> getAllParameters() {
        return m_parameters;
    }
}
