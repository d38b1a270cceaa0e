// Stand-in for the DevToDev analytics SDK (not on Maven Central): see README.
package com.devtodev.analytics.external.people;

import com.devtodev.analytics.external.analytics.DTDAnalytics;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The user's profile. Writes and reads run in call order on the SDK's thread, so getValue answers
 * later than the call, with every earlier write applied.
 */
public class DTDUserCard {

    public static final DTDUserCard INSTANCE = new DTDUserCard();

    private final Map<String, Object> m_values = new HashMap<>();

    public void set(String key, String value) {
        DTDAnalytics.QUEUE.execute(() -> m_values.put(key, value));
    }

    public void set(String key, int value) {
        DTDAnalytics.QUEUE.execute(() -> m_values.put(key, value));
    }

    public void getValue(String key, Function<Object, ?> completion) {
        DTDAnalytics.QUEUE.execute(() -> completion.apply(m_values.get(key)));
    }

    public void clearUser() {
        DTDAnalytics.QUEUE.execute(m_values::clear);
    }
}
