/*
 * Builds the HTTP requests for the payment backend and turns its replies into app objects. Each
 * public method assembles a request candidate from a path, POST, a body and headers, and hands it
 * to the PHP REST adapter. Login uses the raw send so it can read both the envelope's meta block
 * and its payload. The transaction calls use the typed send, which unwraps the payload directly.
 * Register, update and cancel each attach the device location as a coordinates header, and update
 * and cancel share one body builder that switches to multipart only when a signature image is
 * supplied.
 */
package de.talnetec.payment;

import android.graphics.Bitmap;

import de.talnetec.papi.PapiError;
import de.talnetec.papi.PapiFormUrlEncodedTypedOutput;
import de.talnetec.papi.PapiHttpMethod;
import de.talnetec.papi.PapiMultipartTypedOutput;
import de.talnetec.papi.PapiRequestCandidate;
import de.talnetec.papi.PapiResponse;
import de.talnetec.papi.PapiTypedByteArray;
import de.talnetec.papi.PapiTypedOutput;
import de.talnetec.papi.PapiTypedString;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/* package */ class PhpBackendApiFacade {

    /**
     * Header values built from these read "Basic <value>" and "<latitude>, <longitude>".
     */
    private static final String HEADER_AUTHORIZATION = "Authorization";
    private static final String BASIC_AUTHORIZATION_SCHEME = "Basic";
    private static final String HEADER_COORDINATES = "X-Coordinates";

    /**
     * Field names for the login form body; PARAM_SIGNATURE instead names the multipart part that
     * carries the signature image.
     */
    private static final String PARAM_USERNAME = "username";
    private static final String PARAM_PASSWORD = "password";
    private static final String PARAM_CREATE_TOKEN = "create_token";
    private static final String PARAM_SIGNATURE = "payer_signature";

    /**
     * PSP name sent as part of every payment registration.
     */
    private static final String PSP_ADYEN = "Adyen";

    /**
     * Backend paths for the three transaction calls; the login path is written inline instead.
     */
    public static final String URL_TRANSACTION_REGISTER_CONFIRM = "/transaction/register-confirm";
    public static final String URL_TRANSACTION_UPDATE = "/transaction/update";
    public static final String URL_TRANSACTION_CANCEL = "/transaction/cancel";

    private PhpRestAdapter restAdapter;
    private PhpResponseConverter phpResponseConverter;

    public PhpBackendApiFacade(PhpResponseConverter phpResponseConverter,
                               PhpRestAdapter restAdapter) {
        this.phpResponseConverter = phpResponseConverter;
        this.restAdapter = restAdapter;
    }

    /**
     * Logs in and returns the session token, merchant id and PSP credentials. basicAuthValue is
     * optional and adds an Authorization header only when it is non-null. Throws a PapiError when
     * the backend's envelope reports a non-2xx status, when no session token comes back, or when
     * the payload has no PSP data.
     */
    public SessionData login(String username, String password, String basicAuthValue) {
        Map<String, String> headers = new HashMap<>();
        if (basicAuthValue != null) {
            headers.put(HEADER_AUTHORIZATION, BASIC_AUTHORIZATION_SCHEME + " " + basicAuthValue);
        }

        PapiFormUrlEncodedTypedOutput body = new PapiFormUrlEncodedTypedOutput();
        body.addField(PARAM_USERNAME, username);
        body.addField(PARAM_PASSWORD, password);
        // Asks the backend to issue a session token, which is read from the envelope's meta block
        // below.
        body.addField(PARAM_CREATE_TOKEN, "1");

        PapiRequestCandidate requestData = PapiRequestCandidate.createWithBodyAndHeaders(
                "/user/login",
                PapiHttpMethod.POST,
                body,
                headers);
        // Uses the raw send rather than the typed one, because the typed send returns only the
        // payload and the session token lives in the envelope's meta block.
        PapiResponse response = restAdapter.send(requestData);
        PhpBackendResponseEntity<BackendMerchantResponseEntity> phpResponse =
                phpResponseConverter.convertToPhpBackendResponseEntity(response, BackendMerchantResponseEntity.class);
        // Unwrapping before the token check means a rejected login surfaces as an HTTP error
        // carrying the backend's own status code and message.
        BackendMerchantResponseEntity merchantResponse = phpResponseConverter.convertToSuccessType(response, phpResponse);

        String sessionToken = phpResponse.getMeta().getSessionToken();
        if (sessionToken == null) {
            throw PapiError.unexpectedError(response.getUrl(), new RuntimeException("Login failed. Can not proceed without token"));
        }

        // Only this PSP-specific entry of the payload supplies the credentials; without it no
        // SessionData is built.
        BackendMerchantResponseEntity.PaymentOptionPspData pspData = merchantResponse.getAdyenPspData();
        if (pspData == null) {
            throw PapiError.unexpectedError(response.getUrl(), new RuntimeException("Login failed. Can not proceed without psp credentials"));
        }

        String merchantId = merchantResponse.getMerchantId();
        return new SessionData(sessionToken, merchantId, new AdyenCredentials(
                pspData.getMerchantCode(),
                pspData.getUsername(),
                pspData.getPassword()));
    }

    /**
     * Registers and confirms a new payment with the backend in one call, tagged with the
     * terminal's normalized name and API version, and returns the backend's record of it. The
     * terminal's friendly name must be non-null, and so must the request's location.
     */
    public BackendRegisteredTransaction registerAdyenPayment(PaymentRequest paymentRequest, AdyenTerminalData adyenTerminalData) {

        String terminalId = formatToTalnetecTerminalName(adyenTerminalData.getFriendlyName());

        // Amount, currency, PSP name and request id form the base; the payment type code and
        // terminal fields are added on top, and toParamMap flattens everything into form fields.
        Map<String, String> params = BackendPaymentRegisterBuilder.from(paymentRequest.getAmount(), paymentRequest.getCurrency(), PSP_ADYEN, paymentRequest.getId())
                .setPaymentTypeCode(BackendPaymentTypeCode.UN)
                .setTerminalId(terminalId)
                .setTerminalApiVersion(adyenTerminalData.getTerminalVersion())
                .toParamMap();

        PapiFormUrlEncodedTypedOutput body = toFormUrlEncoded(params);
        GeoLocation geoLocation = paymentRequest.getLocation();
        Map<String, String> locationHeader = prepareLocationHeader(geoLocation);
        PapiRequestCandidate request = PapiRequestCandidate.createWithBodyAndHeaders(
                URL_TRANSACTION_REGISTER_CONFIRM,
                PapiHttpMethod.POST,
                body,
                locationHeader);

        // Typed send, so a non-2xx status in the envelope throws instead of returning.
        return restAdapter.send(request, BackendRegisteredTransaction.class);
    }

    /**
     * Posts the given fields to the update path, adding the signature image as an extra multipart
     * part when it is non-null, and returns the sale payment from the backend's reply.
     */
    public SalePaymentData updatePayment(Map<String, String> paramMap,
                                         CompressedImage compressedSignatureImage,
                                         GeoLocation geoLocation) {

        PapiTypedOutput body = preparePaymentUpdateBody(paramMap, compressedSignatureImage);
        Map<String, String> locationHeader = prepareLocationHeader(geoLocation);

        PapiRequestCandidate request = PapiRequestCandidate.createWithBodyAndHeaders(
                URL_TRANSACTION_UPDATE,
                PapiHttpMethod.POST,
                body,
                locationHeader);

        BackendUpdateTransaction updateTransaction = restAdapter.send(request, BackendUpdateTransaction.class);
        return updateTransaction.getSalePayment();
    }

    /**
     * Same flow as updatePayment but on the cancel path; the body is always form-url-encoded
     * because no image is passed.
     */
    public SalePaymentData cancelPayment(Map<String, String> paramMap,
                                         GeoLocation geoLocation) {

        PapiTypedOutput body = preparePaymentUpdateBody(paramMap, null);
        Map<String, String> locationHeader = prepareLocationHeader(geoLocation);

        PapiRequestCandidate request = PapiRequestCandidate.createWithBodyAndHeaders(
                URL_TRANSACTION_CANCEL,
                PapiHttpMethod.POST,
                body,
                locationHeader);

        BackendUpdateTransaction updateTransaction = restAdapter.send(request, BackendUpdateTransaction.class);
        return updateTransaction.getSalePayment();
    }

    /**
     * Joins latitude and longitude with a comma and a space; geoLocation must be non-null, or this
     * throws NullPointerException.
     */
    private Map<String, String> prepareLocationHeader(GeoLocation geoLocation) {
        Map<String, String> locationHeader = new HashMap<>();
        locationHeader.put(HEADER_COORDINATES, Utils.formatDoubleToString(geoLocation.getLatitude()) + ", " + Utils.formatDoubleToString(geoLocation.getLongitude()));
        return locationHeader;
    }

    /**
     * Without an image the fields are sent form-url-encoded. With one, each field becomes a text
     * part of a multipart body and the image bytes are added as one more part. For a PNG the part
     * gets content type "image/png" and filename "image.png"; a format other than the three
     * handled gives an empty content type and the bare filename "image".
     */
    private PapiTypedOutput preparePaymentUpdateBody(Map<String, String> paramMap,
                                                     CompressedImage compressedSignatureImage) {
        PapiTypedOutput body;
        if (compressedSignatureImage == null) {
            body = toFormUrlEncoded(paramMap);
        } else {
            Bitmap.CompressFormat imageFormat = compressedSignatureImage.getFormat();

            PapiMultipartTypedOutput multipartBody = toMultiPart(paramMap);
            String contentType = getContentTypeForImage(imageFormat);
            byte[] fileBytes = compressedSignatureImage.getBytes();
            String filename = "image" + getFileExtensionForImage(imageFormat);
            multipartBody.addPart(PARAM_SIGNATURE, new PapiTypedByteArray(contentType, fileBytes, filename));
            body = multipartBody;
        }
        return body;
    }

    /**
     * Lowercases the friendly name, strips one of two known prefixes if the name starts with it,
     * removes every hyphen and puts the fixed prefix in front. A name with neither known prefix
     * only loses its hyphens, so "AB-12" ends as the fixed prefix followed by "ab12".
     */
    private String formatToTalnetecTerminalName(String originalDeviceName) {
        if (originalDeviceName == null) {
            throw new NullPointerException("Cannot convert null name to the valid terminal name");
        }
        // A fixed locale keeps the lowercasing, and so the prefix checks, independent of the
        // device's language setting.
        String deviceName = originalDeviceName.toLowerCase(Locale.ENGLISH);

        // E.g. "ADYEN-UJ160001481" turns into "Shuttle-uj160001481"
        if (deviceName.startsWith("adyen")) {
            deviceName = deviceName.substring("adyen".length(), deviceName.length());
        } else if (deviceName.startsWith("talnetec")) {
            deviceName = deviceName.substring("talnetec".length(), deviceName.length());
        }

        // Runs after the prefix is stripped, so it also removes the hyphen that followed the
        // prefix.
        deviceName = deviceName.replaceAll("-", "");

        return "Shuttle-" + deviceName;
    }

    /**
     * Fields are added in the map's iteration order.
     */
    private PapiFormUrlEncodedTypedOutput toFormUrlEncoded(Map<String, String> paramMap) {
        PapiFormUrlEncodedTypedOutput urlEncodedTypedOutput = new PapiFormUrlEncodedTypedOutput();
        for (Map.Entry<String, String> param : paramMap.entrySet()) {
            urlEncodedTypedOutput.addField(param.getKey(), param.getValue());
        }
        return urlEncodedTypedOutput;
    }

    private PapiMultipartTypedOutput toMultiPart(Map<String, String> paramMap) {
        PapiMultipartTypedOutput multipartTypedOutput = new PapiMultipartTypedOutput();
        for (Map.Entry<String, String> param : paramMap.entrySet()) {
            multipartTypedOutput.addPart(param.getKey(), new PapiTypedString(param.getValue()));
        }
        return multipartTypedOutput;
    }

    /**
     * A format without a case yields an empty string rather than an exception.
     */
    private String getContentTypeForImage(Bitmap.CompressFormat imageFormat) {
        String contentType;
        switch (imageFormat) {
            case JPEG:
                contentType = "image/jpeg";
                break;
            case PNG:
                contentType = "image/png";
                break;
            case WEBP:
                contentType = "image/webp";
                break;
            default:
                contentType = "";
        }
        return contentType;
    }

    /**
     * Covers the same formats as getContentTypeForImage, so the filename extension matches the
     * declared content type.
     */
    private String getFileExtensionForImage(Bitmap.CompressFormat imageFormat) {
        String extension;
        switch (imageFormat) {
            case JPEG:
                extension = ".jpg";
                break;
            case PNG:
                extension = ".png";
                break;
            case WEBP:
                extension = ".webp";
                break;
            default:
                extension = "";
        }
        return extension;
    }

}
