package com.adyen.services.payment;

/**
 * Operations of the PSP service for payments made on a payment device. RunSoapRequest looks an
 * operation up here by method name before sending it; an operation missing here is never sent.
 */
public interface PosService {

    ModificationResult cancelOrRefund(PosCancelOrRefundModificationRequest modificationRequest);

    ModificationResult scheduleRefund(PosCancelOrRefundModificationRequest modificationRequest);
}
