package com.adyen.services.payment;

/**
 * Operations of the PSP payment service. RunSoapRequest looks an operation up here by method
 * name before sending it; an operation missing here is never sent.
 */
public interface PaymentService {

    PaymentResult authorise(PaymentRequest paymentRequest);

    ModificationResult refund(ModificationRequest modificationRequest);
}
