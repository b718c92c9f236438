/*
 * Checks the client API against a Robolectric activity. Each launch method must start an Intent
 * with a fixed request code (133 for payment, 131 for details), the expected action and extras,
 * and a verification extra. The test's decrypt helper turns that extra back into plain text using
 * the key given to configure, so each launch test calls configure first. handleIntent must route
 * each reply by request code to exactly one listener callback, which the Recorder captures as
 * text.
 */
package com.talnetec.payment.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.Currency;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Job 9: the client API launches the payment application and hands its answers to the listener. */
@RunWith(RobolectricTestRunner.class)
public class TalnetecApiTest {

    /**
     * JUnit creates a new test instance per test method, so each test gets its own activity and
     * its own queue of started activities.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void paymentIntentCarriesTheRequestAndItsVerificationSecret() throws Exception {
        TalnetecApi.configure("secret-key");
        assertTrue(TalnetecApi.isConfigured());
        TransactionRequest request = new TransactionRequestBuilder(1250, Currency.getInstance("EUR"))
                .setDescription("Coffee").setEmail("a@b.it").createTransactionRequest();

        TalnetecApi.initiatePayment(activity, "order-1", request);

        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TalnetecApi.ACTION_PAY, sent.intent.getAction());
        assertEquals(133, sent.requestCode);
        assertEquals(1250, sent.intent.getIntExtra(TalnetecApi.EXTRA_AMOUNT, 0));
        // The verification text joins amount, currency code, description, order id, email and a
        // fixed action name with ';'. A field added, dropped or reordered on the sending side
        // changes this string.
        assertEquals("1250;EUR;Coffee;order-1;a@b.it;payment.ACTION_PAYMENT_REQUEST",
                decrypt(sent.intent.getStringExtra(TalnetecApi.EXTRA_VERIFICATION), "secret-key"));
    }

    @Test
    public void salesHistoryAndTransactionDetailsIntentsAreVerifiedToo() throws Exception {
        TalnetecApi.configure("k2", TalnetecApi.Orientation.LANDSCAPE);
        TalnetecApi.openSalesHistory(activity);
        Intent history = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TalnetecApi.ACTION_SALES_HISTORY, history.getAction());
        // The LANDSCAPE orientation is sent as the int 2.
        assertEquals(2, history.getIntExtra(TalnetecApi.EXTRA_ORIENTATION, 0));
        // For sales history the verification text is the action name alone.
        assertEquals(TalnetecApi.ACTION_SALES_HISTORY, decrypt(history.getStringExtra(TalnetecApi.EXTRA_VERIFICATION), "k2"));

        TalnetecApi.openTransactionDetails(activity, "order-9", true);
        ShadowActivity.IntentForResult details = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(131, details.requestCode);
        // Passing true makes the verification text end in ACTION_REFUND after the order id, and
        // the request code is 131.
        assertEquals("order-9;" + TalnetecApi.ACTION_REFUND,
                decrypt(details.intent.getStringExtra(TalnetecApi.EXTRA_VERIFICATION), "k2"));
    }

    @Test
    public void availabilityFollowsTheInstalledPackage() {
        // Availability follows only whether the package is installed in the shadow package
        // manager, so it flips from false to true once installPackage runs.
        assertFalse(TalnetecApi.isTalnetecAvailable(activity));
        PackageInfo app = new PackageInfo();
        app.packageName = "de.talnetec.androidphone";
        shadowOf(activity.getPackageManager()).installPackage(app);
        assertTrue(TalnetecApi.isTalnetecAvailable(activity));

        // The install prompt starts a store page Intent whose data names the same package.
        TalnetecApi.promptToInstallTalnetec(activity);
        assertEquals("market://details?id=de.talnetec.androidphone",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void handleIntentHandsEachAnswerToItsCallback() {
        Recorder recorder = new Recorder();
        // The original request carries amount, currency and order id, which handleIntent reads
        // back from EXTRA_ORIGINAL_REQUEST to rebuild the request.
        Intent sent = new Intent().putExtra(TalnetecApi.EXTRA_AMOUNT, 990)
                .putExtra(TalnetecApi.EXTRA_CURRENCY, Currency.getInstance("EUR"))
                .putExtra(TalnetecApi.EXTRA_ORDER_ID, "order-2");
        HashMap<String, String> receipt = new HashMap<>();
        receipt.put("auth_code", "123456");
        Intent answer = new Intent().putExtra(TalnetecApi.EXTRA_STATUS, "SUCCESS")
                .putExtra(TalnetecApi.EXTRA_TRANSACTION_DATA, receipt)
                .putExtra(TalnetecApi.EXTRA_ORIGINAL_REQUEST, sent.getExtras());

        TalnetecApi.handleIntent(133, answer, recorder);
        assertEquals("payment order-2 990 EUR SUCCESS {auth_code=123456}", recorder.last);

        // An empty reply still reaches onPaymentFinished, with null order id and request, status
        // CANCELLED and a null receipt (so nothing follows the status).
        TalnetecApi.handleIntent(133, new Intent(), recorder);
        assertEquals("payment null null CANCELLED", recorder.last);
        // putExtra changes answer in place, so the CANCELLED status also stays on the reply used
        // by the two calls after this one.
        TalnetecApi.handleIntent(131, answer.putExtra(TalnetecApi.EXTRA_STATUS, "CANCELLED"), recorder);
        assertEquals("details order-2 CANCELLED", recorder.last);
        TalnetecApi.handleIntent(132, answer, recorder);
        assertEquals("history", recorder.last);
        // An unknown request code such as 7 goes to onNoTalnetecResponse.
        TalnetecApi.handleIntent(7, answer, recorder);
        assertEquals("none", recorder.last);

        recorder.last = null;
        // A null Intent triggers no callback at all, so last stays as it was reset.
        TalnetecApi.handleIntent(133, null, recorder);
        assertNull(recorder.last);
    }

    /**
     * Parses the hex text, then decrypts it with Blowfish keyed by the key's UTF-8 bytes, using
     * the provider's default mode and padding for "Blowfish".
     */
    private static String decrypt(String hex, String key) throws Exception {
        byte[] bytes = HexFormat.of().parseHex(hex);
        Cipher cipher = Cipher.getInstance("Blowfish");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish"));
        return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
    }

    /**
     * Keeps only the last callback as one string, so each assertion compares a whole call,
     * including its arguments, in one line.
     */
    private static class Recorder implements TalnetecResponseListener {
        String last;

        @Override
        public void onNoTalnetecResponse(Intent data) {
            last = "none";
        }

        @Override
        public void onOpenSalesHistoryFinished() {
            last = "history";
        }

        @Override
        public void onOpenTransactionDetailsFinished(String orderId, Map<String, String> receipt,
                                                     OpenTransactionDetailsCompletedStatus status) {
            last = "details " + orderId + " " + status;
        }

        @Override
        public void onPaymentFinished(String orderId, TransactionRequest request, Map<String, String> receipt,
                                      PaymentCompletedStatus status) {
            last = "payment " + orderId + " " + (request == null ? "null"
                    : request.getAmount() + " " + request.getCurrency()) + " " + status
                    + (receipt == null ? "" : " " + receipt);
        }
    }
}
