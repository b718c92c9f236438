package de.talnetec.payment;

import android.graphics.Bitmap;

/**
 * Generates a graphical representations of the receipt(s).
 */
public interface ReceiptGenerator {
  /**
   * Generates a bitmap of the receipt in the simplest way.
   *
   * @param width    width in pixels of the bitmap
   * @param textSize the size in pixels of the text that will be drawn on the bitmap
   */
  public Bitmap generateReceipt(int width, int textSize);

  /**
   * Generates a bitmap of the receipt in a more flexible way using the provided
   * {@link ReceiptConfig} parameters object.
   *
   * @param config configuration for the receipt generation
   */
  public Bitmap generateReceipt(ReceiptConfig config);
}
