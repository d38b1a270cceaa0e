// Stand-in for the DevToDev analytics SDK (not on Maven Central): see README.
package com.devtodev.analytics.external.abtest;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the defaults and answers them as the config: there is no server whose values could be
 * applied over them.
 */
public class DTDRemoteConfig {

    public static final DTDRemoteConfig INSTANCE = new DTDRemoteConfig();

    private volatile Map<String, Object> m_defaults = new HashMap<>();

    public double remoteConfigWaiting;
    public double groupDefinitionWaiting;

    public void setRemoteConfigWaiting(double seconds) {
        remoteConfigWaiting = seconds;
    }

    public void setGroupDefinitionWaiting(double seconds) {
        groupDefinitionWaiting = seconds;
    }

    public void setDefaults(Map<String, Object> defaults) {
        m_defaults = new HashMap<>(defaults);
    }

    public Map<String, Object> getDefaults() {
        return m_defaults;
    }

    public void applyConfig() {
    }

    public Map<String, DTDRemoteConfigValue> getConfig() {
        Map<String, DTDRemoteConfigValue> config = new HashMap<>();
        for (Map.Entry<String, Object> entry : m_defaults.entrySet()) {
            config.put(entry.getKey(), new DTDRemoteConfigValue(entry.getValue()));
        }
        return config;
    }
}
