package com.talnetec.payment.api;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the verification secret of the intents sent to the payment application.
 */
class Blowfish {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Blowfish() {
    }

    /**
     * Encrypts the text with the key (JDK Blowfish cipher) and returns the cipher text in hex.
     */
    static String encryptAndHex(String plain, String key) {
        try {
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish"));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(encrypted.length * 2);
            for (byte b : encrypted) {
                sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Blowfish encryption failed", e);
        }
    }
}
