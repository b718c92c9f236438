package de.talnetec.payment;

import android.graphics.Bitmap;

/**
 * A handler which will notify the PAPI about the user's decision to confirm/decline the payment.
 */
public interface SignatureResponseHandler {
  /**
   * Both outcomes hand back the captured signature bitmap.
   */
  public void confirmSignature(Bitmap signatureBitmap);

  public void declineSignature(Bitmap signatureBitmap);
}
