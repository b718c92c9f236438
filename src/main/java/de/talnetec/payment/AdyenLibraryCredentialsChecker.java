/*
 * Remembers which credentials were last used by storing a hex MD5 hash of them in
 * SharedPreferences. updateCurrentUser stores the hash, and isCurrentUser compares new credentials
 * against it. clearCachedUserData removes the hash, after which every check returns false.
 */
package de.talnetec.payment;

import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class AdyenLibraryCredentialsChecker {
    private static final String ADYEN_USER_HASH = "adyen_user_hash";
    private final SharedPreferences preferences;

    public AdyenLibraryCredentialsChecker(SharedPreferences sharedPreferences) {
        preferences = sharedPreferences;
    }

    public boolean isCurrentUser(AdyenCredentials adyenCredentials) {
        String currentHash = getAdyenUserHash();
        // No stored hash means no known previous user, so any credentials count as new.
        if (currentHash == null) {
            return false;
        }

        String newUserHash = constructHash(adyenCredentials);

        return currentHash.equals(newUserHash);
    }

    public void updateCurrentUser(AdyenCredentials credentials) {
        String newUserHash = constructHash(credentials);
        setAdyenUserHash(newUserHash);
    }

    public void clearCachedUserData() {
        setAdyenUserHash(null);
    }

    private String getAdyenUserHash() {
        return preferences.getString(ADYEN_USER_HASH, null);
    }

    private void setAdyenUserHash(String hash) {
        preferences.edit().putString(ADYEN_USER_HASH, hash).apply();
    }

    private String constructHash(AdyenCredentials credentials) {
        // The fields are concatenated without a separator, in the order user name, password,
        // merchant code.
        String stringToHash = credentials.getUserName() + credentials.getPassword() + credentials.getMerchantCode();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            try {
                digest.update(stringToHash.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new AssertionError(e); // should never happen
            }
            byte messageDigest[] = digest.digest();
            return bytesToHex(messageDigest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Reached only when MD5 is unavailable; isCurrentUser then compares against null and
        // returns false.
        return null;
    }

    private String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte aBytes : bytes) {
            // Masking with 0xFF maps negative bytes to 0–255, and the padding keeps two digits:
            // byte -1 gives ff and byte 10 gives 0a.
            String h = Integer.toHexString(0xFF & aBytes);
            while (h.length() < 2) {
                h = "0" + h;
            }
            hexString.append(h);
        }
        return hexString.toString();
    }
}
