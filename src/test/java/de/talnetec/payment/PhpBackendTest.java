/*
 * Drives PhpBackendApiFacade over in-memory PapiClient stubs, so request signing, response
 * checking and envelope reading run without a server. facade wires the adapter with an
 * HmacRequestInterceptor keyed by KEY. reply signs a canned answer, and fixed returns it while
 * recording the request in sent. The tests recompute SHA-256, HMAC-SHA256 and URL-safe Base64
 * locally and compare them with the headers written. Registration failures are compared by their
 * exact error class.
 */
package de.talnetec.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import de.talnetec.papi.PapiClient;
import de.talnetec.papi.PapiError;
import de.talnetec.papi.PapiRequest;
import de.talnetec.papi.PapiResponse;
import de.talnetec.papi.PapiRestAdapter;
import de.talnetec.papi.PapiTypedByteArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Adler32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The PHP backend protocol that jobs 4 to 8 rest on, without a server: HMAC request signing and response check,
 * the envelope conversion, and how backend failures become SDK errors at registration.
 */
@RunWith(RobolectricTestRunner.class)
public class PhpBackendTest {

    private static final String KEY = "api-key";
    private static final String APP = "it.solvatia.scontrinosemplice";
    /**
     * Success envelope: status.code 200, the token under meta.session_token.content, and the
     * merchant id and one PSP credential set under response.payment_options[].handlers[].psps[].
     * Other tests build failing cases from it by string replacement, so its exact text matters.
     */
    private static final String LOGIN_OK = "{\"status\":{\"code\":200},\"meta\":{\"session_token\":{\"content\":\"tok\"}},"
            + "\"response\":{\"id_marketplace_merchant\":\"m1\",\"payment_options\":[{\"type\":\"CARD\",\"handlers\":"
            + "[{\"psps\":[{\"psp\":\"ADYEN\",\"merchantCode\":\"MC\",\"username\":\"ws\",\"password\":\"pw\"}]}]}]}}";

    /**
     * Overwritten by each stub call, so it always holds the latest request; read it right after
     * the call under test.
     */
    private PapiRequest sent;

    @Test
    public void loginIsSignedAndItsEnvelopeGivesTokenAndPspCredentials() throws Exception {
        SessionData session = facade(reply(200, LOGIN_OK, KEY)).login("u", "p", "");

        assertEquals("tok", session.getToken());
        assertEquals("m1", session.getMerchantId());
        assertEquals("MC", session.getAdyenCredentials().getMerchantCode());
        assertEquals("ws", session.getAdyenCredentials().getUserName());
        assertEquals("pw", session.getAdyenCredentials().getPassword());

        // The full URL, base plus endpoint path, is both where the request goes and the second
        // line of the signed text.
        String url = BuildConfig.BASE_SERVER_URL + "/user/login";
        assertEquals(url, sent.getUrl());
        byte[] body = bytes(sent);
        // The fields are form-encoded in the facade's order with create_token=1 appended, and
        // X-Body-Hash is the SHA-256 of exactly these bytes.
        assertEquals("username=u&password=p&create_token=1", new String(body, StandardCharsets.UTF_8));
        Map<String, String> h = sent.getHeaders();
        assertEquals(b64(sha256(body)), h.get("X-Body-Hash"));
        // The signed text is method, URL, application id, body hash and timestamp, one per line;
        // the timestamp is taken from the header sent, so its value is not fixed.
        assertEquals(hmac(KEY, "POST\n" + url + "\n" + APP + "\n" + h.get("X-Body-Hash") + "\n" + h.get("X-HMAC-Timestamp")),
                h.get("X-HMAC"));
        assertEquals(APP, h.get("X-ApplicationID"));
        assertEquals("1", h.get("X-HMAC-Version"));
        assertEquals("Basic ", h.get("Authorization"));
    }

    @Test
    public void signatureUpdateSignsItsFieldsAndImageChecksumAndReadsThePayment() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // Insertion order matters: the body hash below covers payment_stub before auth_code.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("payment_stub", "ps1");
        fields.put("auth_code", "A 1");
        String update = "{\"status\":{\"code\":200},\"response\":{\"external_id\":\"ext-1\",\"state\":\"closed\","
                + "\"payments\":[{\"payment_stub\":\"ps1\",\"state\":\"paid\",\"amount\":\"12.50\",\"currency\":\"EUR\","
                + "\"updated_date_utc\":\"2024-05-01T12:00:00\",\"auth_code\":\"A 1\"}]}}";

        SalePaymentData payment = facade(reply(200, update, KEY)).updatePayment(fields,
                new CompressedImage(Bitmap.CompressFormat.PNG, png), new GeoLocation(45.5, 9.25));

        assertEquals(PaymentState.APPROVED, payment.getState());
        assertEquals("ext-1", payment.getExternalId());
        assertEquals(new BigDecimal("12.50"), payment.getAmount());
        assertEquals("EUR", payment.getCurrency().getCurrencyCode());
        // updated_date_utc is read as UTC into this epoch-millisecond value.
        assertEquals(1714564800000L, payment.getUpdatedAt().getTime());

        Adler32 adler = new Adler32();
        adler.update(png);
        Map<String, String> h = sent.getHeaders();
        // The image makes the body multipart, yet X-Body-Hash covers only the form-encoded text
        // fields, with the space in the auth code encoded as +.
        assertTrue(sent.getBody().mimeType().startsWith("multipart/form-data"));
        assertEquals("image.png=" + adler.getValue(), h.get("X-File-Checksum"));
        assertEquals("adler32", h.get("X-File-Checksumalgorithm"));
        assertEquals("45.5, 9.25", h.get("X-Coordinates"));
        String bodyHash = b64(sha256("payment_stub=ps1&auth_code=A+1".getBytes(StandardCharsets.UTF_8)));
        assertEquals(bodyHash, h.get("X-Body-Hash"));
        // With a file, the signed text gains two lines between body hash and timestamp: the
        // checksum algorithm and the X-File-Checksum value.
        assertEquals(hmac(KEY, "POST\n" + sent.getUrl() + "\n" + APP + "\n" + bodyHash + "\nadler32\nimage.png="
                + adler.getValue() + "\n" + h.get("X-HMAC-Timestamp")), h.get("X-HMAC"));
    }

    @Test
    public void responsesThatFailTheHmacCheckAreRejected() throws Exception {
        PapiResponse good = reply(200, LOGIN_OK, KEY).execute(null);
        // Without a timestamp header the response still passes when its signature covers an empty
        // last line, so the timestamp is optional.
        Map<String, String> noTimestamp = new HashMap<>(good.getHeaders());
        noTimestamp.remove("X-HMAC-Timestamp");
        noTimestamp.put("x-hmac", hmac(KEY, "200\n" + noTimestamp.get("x-body-hash") + "\n"));
        assertEquals("tok", facade(fixed(200, LOGIN_OK, noTimestamp)).login("u", "p", "").getToken());

        Map<String, String> missing = new HashMap<>(good.getHeaders());
        missing.remove("x-hmac");
        // A missing signature header, a body changed after signing, and a signature made with
        // another key each fail with their own reason.
        rejected(fixed(200, LOGIN_OK, missing), "Required response header is not present");
        rejected(fixed(200, LOGIN_OK.replace("tok", "tik"), good.getHeaders()), "Response body validation error");
        rejected(reply(200, LOGIN_OK, "other-key"), "Response validation error");
    }

    @Test
    public void backendFailuresBecomeSdkErrorsAtRegistration() {
        // The envelope's status code decides, not only the HTTP one: 403 inside an HTTP 200
        // becomes ConfigurationError, while 401, an HTTP 500 and a 200 envelope with no response
        // object become ServerError.
        assertEquals(ConfigurationError.class, registrationError(reply(200, "{\"status\":{\"code\":403,\"message\":\"no\"}}", KEY)).getClass());
        assertEquals(ServerError.class, registrationError(reply(200, "{\"status\":{\"code\":401,\"message\":\"no\"}}", KEY)).getClass());
        assertEquals(ServerError.class, registrationError(reply(500, "{}", KEY)).getClass());
        assertEquals(ServerError.class, registrationError(reply(200, "{\"status\":{\"code\":200}}", KEY)).getClass());
        // A transport IOException becomes NetworkError.
        assertEquals(NetworkError.class, registrationError(new PapiClient() {
            @Override
            public PapiResponse execute(PapiRequest request) throws IOException {
                throw new IOException("Connection refused");
            }
        }).getClass());
        // Without a session token the error is TalnetecError itself, not one of its subclasses.
        TalnetecError noToken = registrationError(reply(200, LOGIN_OK.replace("\"meta\":{\"session_token\":{\"content\":\"tok\"}},", "\"meta\":{},"), KEY));
        assertEquals(TalnetecError.class, noToken.getClass());
        assertTrue(noToken.getMessage(), noToken.getMessage().endsWith("Login failed. Can not proceed without token"));
    }

    /**
     * Returns what registration throws; a registration that succeeds fails the test.
     */
    private TalnetecError registrationError(PapiClient client) {
        try {
            TalnetecFactory.loginAndConfigure("u", "p", facade(client), null, null, null);
        } catch (TalnetecError e) {
            return e;
        }
        throw new AssertionError("registration succeeded");
    }

    private void rejected(PapiClient client, String why) {
        try {
            facade(client).login("u", "p", "");
            fail("accepted");
        } catch (PapiError e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith(why));
            assertNull(e.getResponse());
        }
    }

    /** The adapter as RestAdapters.phpRestAdapter signs it, on a client that answers in memory. */
    private PhpBackendApiFacade facade(PapiClient client) {
        PapiRestAdapter adapter = new PapiRestAdapter.Builder(BuildConfig.BASE_SERVER_URL).setClient(client)
                .setUniversalInterceptor(new HmacRequestInterceptor(new HmacCalculator(KEY.getBytes(StandardCharsets.UTF_8)), APP))
                .build();
        // One converter serves both the facade and the PhpRestAdapter, so both read envelopes the
        // same way.
        PhpResponseConverter converter = new PhpResponseConverter(RestAdapters.phpJsonConverter());
        return new PhpBackendApiFacade(converter, new PhpRestAdapter(adapter, converter));
    }

    /** Answers with the body, signed as the backend signs a response, keyed by key. */
    private PapiClient reply(int status, String body, String key) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        Map<String, String> headers = new HashMap<>();
        headers.put("x-body-hash", b64(sha256(bytes)));
        headers.put("X-HMAC-Timestamp", "1700000000");
        // The response signature covers status code, body hash and timestamp, one per line; with
        // the timestamp fixed, the same body and key always give the same headers.
        headers.put("x-hmac", hmac(key, status + "\n" + headers.get("x-body-hash") + "\n1700000000"));
        return fixed(status, body, headers);
    }

    /**
     * Answers every call with the same status, body and headers. A null request, as
     * responsesThatFailTheHmacCheckAreRejected passes, gets an empty URL.
     */
    private PapiClient fixed(final int status, final String body, final Map<String, String> headers) {
        return new PapiClient() {
            @Override
            public PapiResponse execute(PapiRequest request) {
                sent = request;
                String url = request == null ? "" : request.getUrl();
                return new PapiResponse(url, status, "", new PapiTypedByteArray("application/json",
                        body.getBytes(StandardCharsets.UTF_8)), headers);
            }
        };
    }

    private static byte[] bytes(PapiRequest request) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        request.getBody().write(out);
        return out.toByteArray();
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hmac(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return b64(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * URL-safe alphabet with padding, as used by the headers compared here.
     */
    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().encodeToString(bytes);
    }
}
