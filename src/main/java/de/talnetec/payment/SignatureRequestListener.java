package de.talnetec.payment;

/**
 * Listener which gets notified when a signature is required in order to confirm payment.
 */
public interface SignatureRequestListener {
  /**
   * Gets called when a signature is required by the Terminal. During this call, the code should
   * ask the user to confirm the payment signature.
   *
   * @param responseHandler a {@link SignatureResponseHandler} object which allows to notify
   *                        PAPI about the user's decision
   */
  public void onSignatureRequested(SignatureResponseHandler responseHandler);
}
