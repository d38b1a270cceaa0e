/*
 * Wraps the Appodeal SDK behind the AdBase ad interface. The constructor reads the app key from
 * the resources map, configures and initializes the SDK, and registers two callback objects. The
 * show and has methods then query or display ad types by the integer constants the SDK takes. The
 * listener is told before a show and when a rewarded video finishes. Apart from the key, the
 * methods keep no state of their own and ask the SDK each time, so they rely on the constructor
 * having run initialize.
 */
package com.dalbelio.ads;

import android.app.Activity;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.appodeal.ads.utils.Log;
import com.dalbelio.iad.IAdsManager;

import java.util.Map;

public class AppodealImpl extends AdBase {

    private static final String TAG = "AppodealImpl";

    private String id_key = "YOUR_APPODEAL_APP_KEY";

    public AppodealImpl(Activity context, IAdsManager listener, Map<String, String> resources) {
        super(context, listener, TAG);

        // A missing "appodeal_id" entry gives null here, which then goes to valid(). Failing that
        // check throws an Error, which a catch of Exception does not stop.
        id_key = resources.get("appodeal_id");
        if (!valid(id_key)) {
            throw new Error("Appodeal fail , empty Keys");
        }

        if (tested_ID || DEBUG) {
            Appodeal.setTesting(true);
            Appodeal.setLogLevel(Log.LogLevel.debug);
        }

        // These network and permission settings are made before initialize, so the SDK starts with
        // them in place.
        Appodeal.disableNetwork(m_context, "unity_ads");
        Appodeal.disableNetwork(m_context, "yandex");
        Appodeal.disableNetwork(m_context, "cheetah");

        Appodeal.disableLocationPermissionCheck();
        // bit mask of the ad types to initialize
        final int AD_TYPE = 137;
        Appodeal.initialize(m_context, id_key, AD_TYPE);

        // The callback fields are set by their initializers before this constructor body runs,
        // even though they are declared below, so non-null objects are registered here.
        Appodeal.setInterstitialCallbacks(interstitialCallback);
        Appodeal.setRewardedVideoCallbacks(rewardedVideoCallbacks);

    }

    @Override
    public void onResume() {
    }

    @Override
    public boolean hasInterstitial() {
        return Appodeal.isLoaded(1);
    }

    @Override
    public void showInterstitial() {
        // The listener is notified before the show call, whether or not an ad is loaded.
        m_listener.notify(4, "appodeal");
        Appodeal.show(m_context, 1);
    }

    @Override
    public void showVideo() {
        m_listener.notify(4, "appodeal");
        // Type 128 is shown when loaded; otherwise type 2 is shown without a load check.
        if (Appodeal.isLoaded(128)) {
            Appodeal.show(m_context, 128);
        } else if (Appodeal.isLoaded(128)) {
            Appodeal.show(m_context, 128);
        } else {
            Appodeal.show(m_context, 2);
        }
    }

    @Override
    public boolean hasVideo() {
        boolean ret = Appodeal.isLoaded(128);
        if (!ret) {
            ret = Appodeal.isLoaded(128);
            if (!ret) {
                ret = Appodeal.isLoaded(2);
            }
        }
        return ret;
    }

    @Override
    public void showBanner(boolean visible) {
        if (visible) {
            Appodeal.show(m_context, 8);
        } else {
            Appodeal.hide(m_context, 8);
        }
    }

    @Override
    public boolean hasBanner() {
        return Appodeal.isLoaded(8);
    }

    private RewardedVideoCallbacks rewardedVideoCallbacks = new RewardedVideoCallbacks() {
        @Override
        public void onRewardedVideoLoaded() {
            log("onRewardedVideoLoaded");
        }

        @Override
        public void onRewardedVideoFailedToLoad() {
            log("onRewardedVideoFailedToLoad");
        }

        @Override
        public void onRewardedVideoShown() {
            log("onRewardedVideoShown");
        }

        @Override
        public void onRewardedVideoFinished(int amount, String name) {
            log("onRewardedVideoFinished");
            // The amount and name from the SDK are not passed on; the listener gets a fixed 0 in
            // the JSON.
            m_listener.notify(3, makeJSON("appodeal", "video", 0));
        }

        @Override
        public void onRewardedVideoClosed(boolean finished) {
            log("onRewardedVideoClosed");
        }
    };

    private InterstitialCallbacks interstitialCallback = new InterstitialCallbacks() {
        @Override
        public void onInterstitialLoaded(boolean b) {
            log("onInterstitialLoaded " + b);
        }

        @Override
        public void onInterstitialFailedToLoad() {
            log("onInterstitialFailedToLoad");
        }

        @Override
        public void onInterstitialShown() {
            log("onInterstitialShown");
        }

        @Override
        public void onInterstitialClicked() {
            log("onInterstitialClicked");
        }

        @Override
        public void onInterstitialClosed() {
            log("onInterstitialClosed");
        }
    };
}
