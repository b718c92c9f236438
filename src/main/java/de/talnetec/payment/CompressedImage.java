/*
 * Pairs a byte array with its Bitmap.CompressFormat; getBytes returns the stored array instance
 * itself, not a copy.
 */
package de.talnetec.payment;

import android.graphics.Bitmap;

class CompressedImage {

    private final Bitmap.CompressFormat format;
    private final byte[] image;

    public CompressedImage(Bitmap.CompressFormat format, byte[] image) {
        this.format = format;
        this.image = image;
    }

    public Bitmap.CompressFormat getFormat() {
        return format;
    }

    public byte[] getBytes() {
        return image;
    }
}
