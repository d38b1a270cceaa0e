// Stand-in for the DevToDev analytics SDK (not on Maven Central): see README.
package com.devtodev.analytics.external.abtest;

public enum DTDRemoteConfigChangeResult {
    Success,
    Failure
}
