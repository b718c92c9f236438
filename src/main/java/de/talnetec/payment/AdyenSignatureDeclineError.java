package de.talnetec.payment;

import android.graphics.Bitmap;

/**
 * An exception which is thrown if Adyen requests a signature and the user declines signing.
 */
class AdyenSignatureDeclineError extends RuntimeException {
    private final Bitmap signatureImage;

    public AdyenSignatureDeclineError(String detailMessage, Bitmap signatureImage) {
        super(detailMessage);
        this.signatureImage = signatureImage;
    }

    public Bitmap getSignatureImage() {
        return signatureImage;
    }
}
