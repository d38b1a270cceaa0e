// Stand-in for the DevToDev analytics SDK (not on Maven Central): see README.
package com.devtodev.analytics.external.analytics;

import android.content.Context;

import com.devtodev.analytics.external.abtest.DTDRemoteConfig;
import com.devtodev.analytics.external.abtest.DTDRemoteConfigChangeResult;
import com.devtodev.analytics.external.abtest.DTDRemoteConfigListener;
import com.devtodev.analytics.external.abtest.DTDRemoteConfigReceiveResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * Nothing leaves the machine: each call is recorded in {@link #sent}, as a list of its name and
 * arguments, in the order it would have gone out. Callbacks come later, on the SDK's own thread
 * ({@link #QUEUE}), as they would from the SDK.
 */
public class DTDAnalytics {

    public static final DTDAnalytics INSTANCE = new DTDAnalytics();

    /** The SDK's one worker thread: callbacks, user card and remote config run there in order. */
    public static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "devtodev");
        thread.setDaemon(true);
        return thread;
    });

    public final List<List<Object>> sent = Collections.synchronizedList(new ArrayList<>());

    private Supplier<?> m_initializationCompleteCallback;

    private void record(Object... call) {
        sent.add(Arrays.asList(call));
    }

    public void setInitializationCompleteCallback(Supplier<?> callback) {
        m_initializationCompleteCallback = callback;
    }

    public void initialize(String appId, DTDAnalyticsConfiguration configuration, Context context) {
        record("initialize", appId);
        QUEUE.execute(m_initializationCompleteCallback::get);
    }

    /**
     * With no server to ask, the remote config received is the defaults that were set.
     */
    public void initializeWithAbTest(String appId, DTDAnalyticsConfiguration configuration, Context context,
                                     DTDRemoteConfigListener listener) {
        record("initializeWithAbTest", appId, DTDRemoteConfig.INSTANCE.getDefaults());
        QUEUE.execute(() -> {
            m_initializationCompleteCallback.get();
            listener.onReceived(DTDRemoteConfigReceiveResult.Success);
            listener.onPrepareToChange();
            listener.onChanged(DTDRemoteConfigChangeResult.Success, null);
        });
    }

    public void tutorial(int step) {
        record("tutorial", step);
    }

    public void levelUp(int level) {
        record("levelUp", level);
    }

    public void startProgressionEvent(String eventName) {
        record("startProgressionEvent", eventName);
    }

    public void customEvent(String eventName) {
        record("customEvent", eventName);
    }

    public void customEvent(String eventName, DTDCustomEventParameters parameters) {
        record("customEvent", eventName, parameters.getAllParameters());
    }

    public void realCurrencyPayment(String orderId, double price, String productId, String currencyCode) {
        record("realCurrencyPayment", orderId, price, productId, currencyCode);
    }

    public void adImpression(String network, double revenue, String placement, String unit) {
        record("adImpression", network, revenue, placement, unit);
    }

    /**
     * Calls are recorded as they are made, so there is no buffer left to send.
     */
    public void sendBufferedEvents() {
    }
}
