/*
 * Signs HTTP traffic with a shared secret key given at construction. Bodies are reduced to a
 * SHA-256 hash, and a newline-joined text of request or response fields is signed with
 * HMAC-SHA256. Both results come back as URL-safe Base64 text, so they can be compared with header
 * values as plain strings.
 */
package de.talnetec.payment;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class HmacCalculator {

    private final byte[] secret;

    public HmacCalculator(byte[] secret) {
        this.secret = secret;
    }

    /**
     * Callers pass an empty array for a missing body, so an absent body and an empty body give the
     * same hash.
     */
    public String constructBodyHash(byte[] body) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String base64Hash = Utils.toBase64(Utils.constructHash(body, "SHA-256"), Base64.URL_SAFE);
        // The trim removes any surrounding whitespace from the encoding, such as a trailing line
        // break, so equality checks against header values are not thrown off.
        return base64Hash.trim();
    }

    public String constructHmacForRequest(String httpVerb, String requestURL, String applicationId,
                                          String bodyHash, Long timestamp) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
        // Passing null for both checksum fields leaves them, and their line breaks, out of the
        // signed text.
        return constructHmacForRequest(httpVerb, requestURL, applicationId, bodyHash, null, null, timestamp);
    }

    public String constructHmacForRequest(String httpVerb, String requestURL, String applicationId,
                                          String bodyHash, String checksumAlgorithm, String concatenatedFileChecksums, Long timestamp) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
        // For GET, /x, app, h, no checksums and timestamp 1000 the signed text is
        // "GET\n/x\napp\nh\n1000". A null timestamp still keeps the newline after the body hash.
        String stringToSign = httpVerb + "\n"
                + requestURL + "\n"
                + applicationId + "\n"
                + bodyHash + "\n"
                + (checksumAlgorithm == null ? "" : checksumAlgorithm + "\n")
                + (concatenatedFileChecksums == null ? "" : concatenatedFileChecksums + "\n")
                + (timestamp == null ? "" : timestamp);
        return calculateHmac(stringToSign, secret);
    }

    public String constructHmacForResponse(String httpCode, String bodyHash, Long timestamp) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
        // For status 200, hash h and timestamp 1000 this gives "200\nh\n1000".
        String stringToSign = httpCode + "\n"
                + bodyHash + "\n"
                + (timestamp == null ? "" : timestamp);
        return calculateHmac(stringToSign, secret);
    }

    private String calculateHmac(String content, byte[] secret) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(secret, "HmacSHA256");
        // A new Mac instance is made on each call rather than shared, so concurrent calls do not
        // share its state.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(secretKeySpec);
        String base64hmac = Utils.toBase64(mac.doFinal(content.getBytes("UTF-8")), Base64.URL_SAFE);
        return base64hmac.trim();
    }
}
