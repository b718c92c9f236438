/*
 * Process-wide holder for one signature bitmap, reached through a lazily created singleton. Every
 * accessor is synchronized on that instance, so a bitmap set on one thread is seen whole by
 * readers on another.
 */
package it.solvatia.plugins.talnetec;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class SignatureCache {
    private Bitmap cachedSignature;

    public static SignatureCache getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private SignatureCache() {
        super();
    }

    public synchronized void setSignature(Bitmap bitmap) {
        cachedSignature = bitmap;
    }

    /**
     * Encodes the cached bitmap as PNG, then Base64; returns an empty string when nothing is
     * cached or compression throws, and leaves the bitmap cached.
     */
    public synchronized String getBase64Signature() {
        String signatureBase64 = "";
        if (cachedSignature != null) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                cachedSignature.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] byteArray = baos.toByteArray();
                signatureBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);

            } catch (Exception e) {

            }
        }
        return signatureBase64;
    }

    /**
     * Hands over the bitmap and clears it, so a second call returns null until setSignature runs
     * again.
     */
    public synchronized Bitmap getAndClearSignature() {
        Bitmap bitmapToReturn = cachedSignature;
        cachedSignature = null;
        return bitmapToReturn;
    }

    /**
     * The JVM initializes this nested class once, on the first getInstance call, which gives lazy
     * creation without explicit locking.
     */
    private static final class InstanceHolder {
        private static final SignatureCache INSTANCE = new SignatureCache();
    }

}
