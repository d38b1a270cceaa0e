// Stand-in for the DevToDev analytics SDK (not on Maven Central): see README.
package com.devtodev.analytics.external.anticheat;

public class DTDVerifyResponse {

    private final DTDReceiptStatus m_receiptStatus;

    public DTDVerifyResponse(DTDReceiptStatus receiptStatus) {
        m_receiptStatus = receiptStatus;
    }

    public DTDReceiptStatus getReceiptStatus() {
        return m_receiptStatus;
    }
}
