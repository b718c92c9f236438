/*
 * Runs the SDK's backend calls against a local BackendServer. Each test gets a fresh server with
 * one API key and one user, started before it and stopped after it. The tests cover registration
 * through registerAndWait (with a local PspServer for the PSP step) and its refusal paths,
 * payments registered, updated and cancelled through PhpBackendApiFacade, card ranges downloaded
 * and cached for offline use, and an event log uploaded through the communication service. All of
 * them share the Robolectric application's files and preferences.
 */
package de.talnetec.payment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.talnetec.papi.PapiError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.StandIns;
import standin.backend.BackendServer;
import standin.psp.PspServer;

/** Job 8, the SDK's backend calls, against the backend replacement (stubs/standin/backend). */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {

    private static final String API_KEY = "test-api-key";
    private static final Currency EUR = Currency.getInstance("EUR");

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        // The user ties the login and password to an account name and a pair of web-service
        // credentials that registration later hands to the app.
        backend = BackendServer.start().setApiKey(API_KEY)
                .addUser("shop@example.it", "secret", "ShopAccount", "ws@Company.Shop", "ws-secret");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void registerAndWaitLogsInAndRegistersTheAppAtThePspWithTheCredentialsItGot() throws Exception {
        // The account added to the PSP server repeats the backend user's web-service credentials,
        // which registration passes on to the PSP.
        PspServer psp = PspServer.start(InetAddress.getByName("ca-live.adyen.com").getHostAddress());
        try {
            psp.addAccount("ShopAccount", "ws@Company.Shop", "ws-secret");
            assertNotNull(register("shop@example.it", "secret", API_KEY));
        } finally {
            psp.stop();
        }
        // After registering, the stored preferences must identify those credentials as the current
        // user. The card range cache file must also exist, which shows registration downloaded the
        // ranges too.
        assertTrue(new AdyenLibraryCredentialsChecker(app.getSharedPreferences("de.talnetec.adyen_preferences",
                Context.MODE_PRIVATE)).isCurrentUser(new AdyenCredentials("ShopAccount", "ws@Company.Shop", "ws-secret")));
        assertTrue(new File(app.getFilesDir(), "mpos_sdk_iin_cache.json").exists());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        try {
            register("shop@example.it", "wrong", API_KEY);
            fail();
        } catch (ConfigurationError e) {
            // A wrong password comes back as ConfigurationError whose message carries the HTTP
            // status 403.
            assertTrue(e.getMessage(), e.getMessage().contains("403"));
        }
    }

    @Test
    public void responseSignedWithAnotherKeyIsRefused() throws Exception {
        try {
            register("shop@example.it", "secret", "another-key");
            fail();
        } catch (TalnetecError e) {
            // The exact class is compared because a subclass of TalnetecError, such as a
            // ConfigurationError, would also be caught here. A response checked with another key
            // must fail validation itself.
            assertEquals(TalnetecError.class, e.getClass());
            assertTrue(e.getMessage(), e.getMessage().contains("Response validation error"));
        }
    }

    @Test
    public void paymentIsRegisteredThenUpdatedWithItsSignatureOrCancelled() throws Exception {
        PhpBackendApiFacade api = authorizedApi();
        GeoLocation milan = new GeoLocation(45.4642, 9.19);
        AdyenTerminalData terminal = new AdyenTerminalData("00:11:22:33:44:55", "ADYEN-UJ160001481", "1.0", "3.4");
        String orderId = UUID.randomUUID().toString();
        // Registers a 12.50 EUR payment with location and terminal data. The returned ids drive
        // the later update and cancel.
        BackendRegisteredTransaction paid = api.registerAdyenPayment(
                new PaymentRequest(new BigDecimal("12.50"), EUR, orderId, milan), terminal);

        // A blank 40 × 20 bitmap is enough for a signature. Once PNG-compressed and uploaded, it
        // gives the sale a signature image URL.
        Bitmap signature = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        SalePaymentData sale = api.updatePayment(BackendPaymentUpdateBuilder.forPaymentId(paid.getSalePaymentId())
                        .setAuthCode("123456").setVisiblePan("**** 1111").setCardBrand("visa_visa")
                        .setCvm(Cvm.SIGNATURE).setPosEntryMode(PosEntryMode.ICC)
                        .setPaymentTypeCode(BackendPaymentTypeCode.CC).setPaymentStateCode(BackendPaymentStateCode.CP)
                        .toParamMap(),
                new CompressedImage(Bitmap.CompressFormat.PNG, Utils.compressBitmap(signature, Bitmap.CompressFormat.PNG)),
                milan);
        assertEquals(orderId, sale.getExternalId());
        assertEquals(PaymentState.APPROVED, sale.getState());
        assertEquals(new BigDecimal("12.50"), sale.getAmount());
        assertEquals("123456", sale.getAuthCode());
        assertEquals("visa_visa", sale.getCardData().getCardBrandId());
        assertEquals(Cvm.SIGNATURE, sale.getCardData().getCvm());
        assertNotNull(sale.getSignatureImageUrl());

        // A second payment of 3 EUR is cancelled by transaction id. Cancelling it again is refused
        // with HTTP 409.
        BackendRegisteredTransaction cancelled = api.registerAdyenPayment(
                new PaymentRequest(new BigDecimal("3"), EUR, UUID.randomUUID().toString(), milan), terminal);
        SalePaymentData cancel = api.cancelPayment(
                BackendPaymentUpdateBuilder.forTransactionId(cancelled.getTransactionId()).toParamMap(), milan);
        assertEquals(PaymentState.CANCELED, cancel.getState());
        try {
            api.cancelPayment(BackendPaymentUpdateBuilder.forTransactionId(cancelled.getTransactionId()).toParamMap(), milan);
            fail();
        } catch (PapiError e) {
            assertEquals(409, e.getResponse().getStatusCode());
        }
    }

    @Test
    public void cardRangesAreDownloadedCachedAndUsedOffline() throws Exception {
        CardTypeCacheUpdater updater = new CardTypeCacheUpdater(
                app.getSharedPreferences("de.talnetec.card_brand_preferences", Context.MODE_PRIVATE),
                RestAdapters.javaRestAdapter(), app.getFilesDir(), new Gson());
        // The first lookup downloads the ranges, and the cache file must equal the server's ranges
        // file byte for byte. IIN 625094 resolves to UnionPay.
        assertEquals("UnionPay", updater.getLatestCardTypeIdentifier().getCardMetaDataFromIin("625094").getBrand().getName());
        assertArrayEquals(Files.readAllBytes(Paths.get(BackendServer.CARD_RANGES)),
                Files.readAllBytes(new File(app.getFilesDir(), "mpos_sdk_iin_cache.json").toPath()));

        // With the backend stopped, the same lookup must come from the cached file.
        backend.stop();
        assertEquals("UnionPay", updater.getLatestCardTypeIdentifier().getCardMetaDataFromIin("625094").getBrand().getName());
        // a cache file cut off while written: the built-in ranges are used
        Files.write(new File(app.getFilesDir(), "mpos_sdk_iin_cache.json").toPath(), "[{\"id\":".getBytes());
        // After the cache is cut off, the lookup must fall back to the default identifier instead
        // of failing.
        assertTrue(updater.getLatestCardTypeIdentifier() instanceof CardTypeDefaultIdentifier);
    }

    @Test
    public void eventLogsAreUploaded() throws Exception {
        // logPayment starts a service Intent rather than sending anything itself. The test builds
        // the service from that Intent and runs startCommand.
        new EventMerchantLogger(new EventLogger(app), "merchant-1")
                .logPayment("PaymentInitiated", 1250, EUR, Collections.singletonMap("terminalId", "ADYEN-1"));
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(TalnetecCommunicationService.class, started).create().startCommand(0, 1);

        List<JsonObject> events = backend.events();
        // Polls every 100 ms for up to 15 s, because the upload ends after startCommand returns.
        for (long end = System.currentTimeMillis() + 15000; events.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            events = backend.events();
        }
        assertEquals(1, events.size());
        assertEquals("PaymentInitiated", events.get(0).get("event").getAsString());
        assertEquals("merchant-1", events.get(0).get("merchantId").getAsString());
        assertEquals(1250, events.get(0).get("amount").getAsLong());
    }

    /**
     * Logs in with an adapter that has no token, then builds a second facade whose adapter carries
     * the session token for the calls that need authorisation.
     */
    private PhpBackendApiFacade authorizedApi() {
        PhpResponseConverter converter = new PhpResponseConverter(RestAdapters.phpJsonConverter());
        SessionData session = new PhpBackendApiFacade(converter, RestAdapters.phpRestAdapter(API_KEY, app.getPackageName()))
                .login("shop@example.it", "secret", "");
        return new PhpBackendApiFacade(converter,
                RestAdapters.authorizedPhpRestAdapter(session.getToken(), API_KEY, app.getPackageName()));
    }

    /** registerAndWait on a worker thread, while this (the main) thread runs what it posts to the main looper. */
    private Talnetec register(final String user, final String password, final String apiKey) throws Exception {
        // idleUntil waits up to 60000 for the task to finish, so get(0, ...) does not wait.
        // ExecutionException is unwrapped, so callers catch ConfigurationError or TalnetecError
        // directly.
        FutureTask<Talnetec> task = new FutureTask<>(() -> TalnetecFactory.registerAndWait(app, user, password, apiKey));
        new Thread(task).start();
        StandIns.idleUntil(task::isDone, 60000);
        try {
            return task.get(0, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }
}
