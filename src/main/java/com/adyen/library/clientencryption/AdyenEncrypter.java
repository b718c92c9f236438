package com.adyen.library.clientencryption;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Hybrid RSA/AES encryption with the client-side encryption key that app registration stores.
 * <p>
 * Key: the Base64 of an X.509 (SubjectPublicKeyInfo, DER) RSA public key; PEM armour and
 * whitespace are ignored.
 * <p>
 * Output: {@code "v1$" + Base64(rsaKey) + "$" + Base64(iv + aesData)}, Base64 without line breaks,
 * where a fresh 256-bit AES key encrypts the UTF-8 text with AES/GCM/NoPadding (12-byte iv,
 * 128-bit tag appended to aesData), and rsaKey is that AES key encrypted with
 * RSA/ECB/OAEPWithSHA-1AndMGF1Padding. The holder of the private key decrypts rsaKey, then
 * aesData with the iv.
 */
public class AdyenEncrypter implements Encrypter {

    private static final String PREFIX = "v1";
    private static final String SEPARATOR = "$";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final PublicKey publicKey;
    private final SecureRandom random = new SecureRandom();

    public AdyenEncrypter(String publicKey) throws EncrypterException {
        try {
            String base64 = publicKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            byte[] der = Base64.decode(base64, Base64.DEFAULT);
            this.publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            throw new EncrypterException("Invalid public key", e);
        }
    }

    @Override
    public String encrypt(String plainText) throws EncrypterException {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256, random);
            SecretKey aesKey = keyGenerator.generateKey();

            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(TAG_BITS, iv));
            byte[] aesData = aes.doFinal(plainText.getBytes("UTF-8"));
            byte[] ivAndData = new byte[iv.length + aesData.length];
            System.arraycopy(iv, 0, ivAndData, 0, iv.length);
            System.arraycopy(aesData, 0, ivAndData, iv.length, aesData.length);

            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] rsaKey = rsa.doFinal(aesKey.getEncoded());

            return PREFIX + SEPARATOR + Base64.encodeToString(rsaKey, Base64.NO_WRAP)
                    + SEPARATOR + Base64.encodeToString(ivAndData, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new EncrypterException("Encryption failed", e);
        }
    }
}
