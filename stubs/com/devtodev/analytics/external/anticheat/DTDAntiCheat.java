// Stand-in for the DevToDev analytics SDK (not on Maven Central): see README.
package com.devtodev.analytics.external.anticheat;

import com.devtodev.analytics.external.analytics.DTDAnalytics;

import java.util.function.Function;

/**
 * A billing check: with no server to verify against, every receipt is answered not valid, unless
 * a test's own call sets another answer.
 */
public class DTDAntiCheat {

    public static final DTDAntiCheat INSTANCE = new DTDAntiCheat();

    private volatile DTDReceiptStatus m_answer = DTDReceiptStatus.ReceiptNotValid;

    /** For tests only. */
    public void setTestAnswer(DTDReceiptStatus answer) {
        m_answer = answer;
    }

    public void verifyPayment(String receipt, String signature, String publicKey,
                              Function<DTDVerifyResponse, ?> completion) {
        DTDReceiptStatus answer = m_answer;
        DTDAnalytics.QUEUE.execute(() -> completion.apply(new DTDVerifyResponse(answer)));
    }
}
