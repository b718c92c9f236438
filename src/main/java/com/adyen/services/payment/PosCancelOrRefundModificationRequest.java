package com.adyen.services.payment;

/**
 * Modification of a payment made on a payment device; posRequestData identifies that payment.
 */
public class PosCancelOrRefundModificationRequest extends ModificationRequest {

    private PosRequestData posRequestData;

    public PosRequestData getPosRequestData() {
        return posRequestData;
    }

    public void setPosRequestData(PosRequestData posRequestData) {
        this.posRequestData = posRequestData;
    }
}
