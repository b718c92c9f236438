package de.talnetec.payment;

import android.graphics.Bitmap;

/**
 * A callback which will be executed if the user's signature is needed for a transaction to proceed.
 * The signature image is delivered through the given subscriber.
 */
interface AdyenSignatureRequestListener {
    void onSignatureRequested(Subscriber<Bitmap> subscriber);
}
