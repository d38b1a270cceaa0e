// Stand-in for the DevToDev analytics SDK (not on Maven Central): see README.
package com.devtodev.analytics.external.abtest;

public interface DTDRemoteConfigListener {

    void onReceived(DTDRemoteConfigReceiveResult result);

    void onPrepareToChange();

    void onChanged(DTDRemoteConfigChangeResult result, Exception error);
}
