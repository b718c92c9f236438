package de.talnetec.payment;

/**
 * Interface definition for a callback to be invoked when the card
 * reading device reported the payment.
 */
public interface PaymentListener {

    /**
     * Notifies the reporting of a payment.
     * @param paymentResult paymentResult with information of a payment.
     */
    void onPaymentComplete(PaymentResult paymentResult);

    /**
     * The handler passed in is the means to answer the signature request.
     */
    void onSignatureRequested(SignatureResponseHandler signatureResponseSetter);

    void onError(TalnetecError error);

}
