package com.adyen.library.callbacks;

public interface SignatureListener {

    /**
     * May block until the signature is given; it runs off the main thread.
     */
    SignatureResponse onSignatureRequested(SignatureRequest signatureRequest);

    /**
     * The terminal left the signature state before an answer was sent.
     */
    void onSignatureTimedOut();
}
