/*
 * Adds HMAC signing headers to each outgoing request and checks the HMAC of the response before
 * returning it. The request side hashes the body, with image parts of multipart bodies left out of
 * the hash and covered by per-file checksums instead. The signature over method, URL, package
 * name, body hash, optional checksums and a seconds timestamp is then written into headers. The
 * response side recomputes the body hash and the signature from the status code and the response
 * headers. Any mismatch, or a missing HMAC header, ends in a PapiError instead of a response.
 */
package de.talnetec.payment;

import de.talnetec.papi.PapiError;
import de.talnetec.papi.PapiFormUrlEncodedTypedOutput;
import de.talnetec.papi.PapiMultipartTypedOutput;
import de.talnetec.papi.PapiRequest;
import de.talnetec.papi.PapiRequestExecutor;
import de.talnetec.papi.PapiResponse;
import de.talnetec.papi.PapiTypedByteArray;
import de.talnetec.papi.PapiTypedInput;
import de.talnetec.papi.PapiTypedOutput;
import de.talnetec.papi.PapiUniversalInterceptor;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class HmacRequestInterceptor implements PapiUniversalInterceptor {

    private final HmacCalculator hmacCalculator;

    private final String packageName;

    private final static String HEADER_FILE_CHECKSUM_ALGORITHM = "X-File-Checksumalgorithm";
    private final static String HEADER_FILE_CHECKSUM = "X-File-Checksum";
    private final static String HEADER_APPLICATION_ID = "X-ApplicationID";
    private final static String HEADER_BODY_HASH = "X-Body-Hash";
    private final static String HEADER_HMAC = "X-HMAC";
    private final static String HEADER_HMAC_TIMESTAMP = "X-HMAC-Timestamp";
    private final static String HEADER_HMAC_VERSION = "X-HMAC-Version";

    private static final int HMAC_VERSION = 1;
    /**
     * The same name is sent in the checksum-algorithm header, included in the signed text, and
     * passed to the checksum calculation, so all three stay in step.
     */
    private static final String CHECKSUM_ALGORITHM = "adler32";

    HmacRequestInterceptor(HmacCalculator hmacCalculator, String packageName) {
        this.hmacCalculator = hmacCalculator;
        this.packageName = packageName;
    }

    @Override
    public PapiResponse intercept(PapiRequest request, PapiRequestExecutor requestExecutor) {
        // The timestamp is in whole seconds. The same value is signed and sent, so it must be read
        // only once.
        Long timestamp = System.currentTimeMillis() / 1000L;
        Map<String, String> headers = new HashMap<String, String>();
        try {
            PapiTypedOutput body = request.getBody();
            byte[] bodyBytes = getBodyBytes(body);
            String bodyHash = hmacCalculator.constructBodyHash(bodyBytes);
            Map<String, Long> fileChecksumMap = calculatedCheckSumHeaders(request);
            String hmacString;
            // With no image files the shorter signing form is used and no checksum headers are
            // sent.
            if (fileChecksumMap.isEmpty()) {
                hmacString = hmacCalculator.constructHmacForRequest(request.getMethod().toUpperCase(Locale.ENGLISH),
                        request.getUrl(), packageName, bodyHash, timestamp);

            } else {
                // The joined string is both signed and sent as a header, so the receiver can
                // rebuild the exact same text.
                String checksumString = Utils.mapToString(fileChecksumMap, ";");
                hmacString = hmacCalculator.constructHmacForRequest(request.getMethod().toUpperCase(Locale.ENGLISH),
                        request.getUrl(), packageName, bodyHash, CHECKSUM_ALGORITHM, checksumString, timestamp);
                headers.put(HEADER_FILE_CHECKSUM_ALGORITHM, CHECKSUM_ALGORITHM);
                headers.put(HEADER_FILE_CHECKSUM, checksumString);
            }
            // The caller's headers are copied after the checksum headers but before the signing
            // headers. A caller header with the same name can replace a checksum header but never
            // one of the five signing headers.
            headers.putAll(request.getHeaders());
            headers.put(HEADER_APPLICATION_ID, packageName);
            headers.put(HEADER_BODY_HASH, bodyHash);
            headers.put(HEADER_HMAC, hmacString);
            headers.put(HEADER_HMAC_TIMESTAMP, timestamp.toString());
            headers.put(HEADER_HMAC_VERSION, Integer.toString(HMAC_VERSION));
        } catch (Exception e) {
            throw PapiError.unexpectedError("Problem constructing the request", e);
        }

        // The request is rebuilt with the original URL, method and body and only the new header
        // map, because the signature covers these exact values.
        PapiRequest signedRequest = new PapiRequest(request.getUrl(), request.getMethod(), request.getBody(), headers);

        PapiResponse response = requestExecutor.execute(signedRequest);
        try {
            checkResponseHmac(response);
            return response;
        } catch (PapiError e) {
            throw e;
        } catch (Exception e) {
            throw PapiError.unexpectedError("Problem while processing the response", e);
        }
    }

    private void checkResponseHmac(PapiResponse response) throws IOException, NoSuchAlgorithmException, InvalidKeyException {
        Map<String, String> headers = response.getHeaders();
        // A response without an HMAC header is rejected before its body is read.
        if (!Utils.containsCaseInsensitive(headers, HEADER_HMAC)) {
            throw PapiError.unexpectedError(response.getUrl(), new RuntimeException("Required response header is not present"));
        }
        String receivedHmac = Utils.getCaseInsensitive(headers, HEADER_HMAC);
        byte[] bodyBytes;
        PapiTypedInput body = response.getBody();
        if (body != null) {
            PapiTypedByteArray byteArray = Utils.readInputToBytesIfNeeded(body);
            bodyBytes = byteArray.bytes();
        } else {
            bodyBytes = new byte[0];
        }
        String calculatedBodyHash = hmacCalculator.constructBodyHash(bodyBytes);
        // The hash is taken over the bytes actually received and compared with the header. The
        // signature check below then uses the computed hash, not the header value.
        if (!calculatedBodyHash.equals(Utils.getCaseInsensitive(headers, HEADER_BODY_HASH))) {
            throw PapiError.unexpectedError(response.getUrl(), new RuntimeException("Response body validation error"));
        }
        Long timestamp = null;
        try {
            // A missing header also lands in the catch below, because Long.valueOf throws
            // NumberFormatException for null.
            timestamp = Long.valueOf(Utils.getCaseInsensitive(headers, HEADER_HMAC_TIMESTAMP));
        } catch (NumberFormatException e) {
            // if no valid timestamp is sent on the response, then it is not included in the hmac
            // calculation (constructHmacForResponse already handles null values)
        }
        final String calculatedHmac = hmacCalculator.constructHmacForResponse(Integer.toString(response.getStatusCode()),
                calculatedBodyHash, timestamp);
        if (!calculatedHmac.equals(receivedHmac)) {
            throw PapiError.unexpectedError(response.getUrl(), new RuntimeException("Response validation error"));
        }
    }

    private byte[] getBodyBytes(PapiTypedOutput body) throws IOException, NoSuchAlgorithmException {
        byte[] bodyBytes;
        // A null body hashes as an empty array, matching how a missing response body is treated.
        if (body == null) {
            bodyBytes = new byte[0];
        } else if (body instanceof PapiMultipartTypedOutput) {
            final PapiMultipartTypedOutput multipartBody = (PapiMultipartTypedOutput) body;
            PapiTypedByteArray byteArray = extractParamsFromMultipart(multipartBody);
            bodyBytes = byteArray.bytes();
        } else {
            PapiTypedByteArray byteArray = Utils.readOutputToBytesIfNeeded(body);
            bodyBytes = byteArray.bytes();
        }
        return bodyBytes;
    }

    private PapiTypedByteArray extractParamsFromMultipart(PapiMultipartTypedOutput body) throws IOException {
        // For signature calculation the multipart body matters only as a set of parameters,
        // so all non-image fields are put into a form URL encoded body
        PapiFormUrlEncodedTypedOutput form = new PapiFormUrlEncodedTypedOutput();
        for (PapiMultipartTypedOutput.Part part : body.getParts()) {
            PapiTypedOutput partBody = part.getBody();
            // Parts without a body are skipped as well. Image parts are excluded here and covered
            // by checksums only.
            if (partBody != null && !partBody.mimeType().contains("image")) {
                String value = new String(Utils.readOutputToBytesIfNeeded(partBody).bytes());
                form.addField(part.getName(), value);
            }
        }
        return Utils.readOutputToBytesIfNeeded(form);
    }

    private Map<String, Long> calculatedCheckSumHeaders(PapiRequest request) throws NoSuchAlgorithmException {
        final PapiTypedOutput body = request.getBody();
        final Map<String, Long> checksumMap = new HashMap<String, Long>();
        if (body != null) {
            if (body instanceof PapiMultipartTypedOutput) {
                final PapiMultipartTypedOutput multipartBody = (PapiMultipartTypedOutput) body;
                List<PapiMultipartTypedOutput.Part> parts = multipartBody.getParts();
                for (PapiMultipartTypedOutput.Part part : parts) {
                    PapiTypedOutput partBody = part.getBody();
                    // Only image parts held as byte arrays get a checksum. An image part of
                    // another type is in neither the body hash nor the checksums. Two files with
                    // the same name share one map entry, and the later one wins.
                    if (partBody != null && partBody.mimeType().contains("image") && partBody instanceof PapiTypedByteArray) {
                        PapiTypedByteArray imageBody = (PapiTypedByteArray) partBody;
                        final String fileName = imageBody.fileName();
                        final long checksum = Utils.calculateChecksum(CHECKSUM_ALGORITHM, imageBody.bytes());
                        checksumMap.put(fileName, checksum);
                    }
                }
            }
        }
        return checksumMap;
    }
}
