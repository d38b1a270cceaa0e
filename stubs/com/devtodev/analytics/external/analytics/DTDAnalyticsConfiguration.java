// Stand-in for the DevToDev analytics SDK (not on Maven Central): see README.
package com.devtodev.analytics.external.analytics;

import com.devtodev.analytics.external.DTDLogLevel;

public class DTDAnalyticsConfiguration {

    public DTDLogLevel logLevel;

    public void setLogLevel(DTDLogLevel level) {
        logLevel = level;
    }
}
