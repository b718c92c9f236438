/*
 * Boots a CordovaHost and drives the plugin registered as Ingenico through the bridge, reading
 * back each message the host queues for JavaScript. Launches of the payment app are caught and
 * answered through Robolectric's shadow activity, so results reach the plugin as an activity
 * result. body strips the length prefix. What remains is a success or failure marker with its
 * codes, the callback id (which counts up per host), then a type letter and the payload.
 */
package it.solvatia.plugins.ingenico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import it.solvatia.scontrinosemplice.CordovaHost;

/** Jobs 1 to 3: the app starts, Cordova builds both plugins from config.xml, and the Ingenico actions answer. */
@RunWith(RobolectricTestRunner.class)
public class IngenicoTest {

    /**
     * The intent action the payment app must handle; the extras are named with it as a prefix.
     */
    private static final String ACTION = "com.ingenico.pos.external.pay";

    private CordovaHost host;

    @Before
    public void startApp() {
        host = new CordovaHost();
    }

    @Test
    public void cordovaCreatesBothPluginsFromConfigXml() {
        assertTrue(host.webView.getPluginManager().getPlugin("Ingenico") instanceof Ingenico);
        assertTrue(host.webView.getPluginManager().getPlugin("Talnetec") instanceof it.solvatia.plugins.talnetec.Talnetec);
    }

    @Test
    public void checkAppInstalledAnswersWhetherAnAppHandlesThePayment() throws Exception {
        host.exec("Ingenico", "checkAppInstalled", "[]");
        // With nothing handling ACTION, the answer goes to the error callback as the string false.
        assertEquals("F09 Ingenico1 sfalse", body(host.messages()));

        // An activity with an intent filter for ACTION makes the action resolvable, and the same
        // call then succeeds with true as Ingenico2.
        shadowOf(host.activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.ingenico.pos", "Pay"));
        shadowOf(host.activity.getPackageManager()).addIntentFilterForActivity(
                new ComponentName("com.ingenico.pos", "Pay"), new IntentFilter(ACTION));
        host.exec("Ingenico", "checkAppInstalled", "[]");
        assertEquals("S01 Ingenico2 strue", body(host.messages()));
    }

    @Test
    public void startPaymentLaunchesThePaymentAppAndReportsItsApproval() throws Exception {
        host.exec("Ingenico", "startPayment", "[\"12.50\"]");
        ShadowActivity.IntentForResult launched = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(ACTION, launched.intent.getAction());
        assertEquals("12.50", launched.intent.getStringExtra(ACTION + ".amount"));
        // The function extra is 500 for a payment.
        assertEquals(500, launched.intent.getIntExtra(ACTION + ".function", 0));

        // Result 190 with RESULT_OK is the approval case; the extras come back as one JSON object,
        // with pan keyed without the ACTION prefix.
        Intent result = new Intent().putExtra("result", 190).putExtra(ACTION + ".pan", "****1234")
                .putExtra(ACTION + ".amount", "12.50");
        shadowOf(host.activity).receiveResult(launched.intent, Activity.RESULT_OK, result);
        String message = body(host.messages());
        assertTrue(message, message.startsWith("S01 Ingenico1 s{"));
        assertTrue(message, message.contains("\"result\":190") && message.contains("\"pan\":\"****1234\""));
    }

    @Test
    public void startPaymentReportsRefusalsThroughError() throws Exception {
        // The same JSON goes to error when the app does not answer RESULT_OK.
        assertEquals('F', resultAfter(Activity.RESULT_CANCELED, new Intent().putExtra("result", 190)).charAt(0));
        // Any other result is handed over as that number.
        assertEquals("F09 Ingenico1 n7", resultAfter(Activity.RESULT_OK, new Intent().putExtra("result", 7)));
        // No Intent at all comes back as -1.
        assertEquals("F09 Ingenico1 n-1", resultAfter(Activity.RESULT_CANCELED, null));
    }

    /**
     * A fresh host keeps the callback id at Ingenico1 for each case.
     */
    private String resultAfter(int resultCode, Intent data) throws Exception {
        host = new CordovaHost();
        host.exec("Ingenico", "startPayment", "[\"1.00\"]");
        Intent launched = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        shadowOf(host.activity).receiveResult(launched, resultCode, data);
        return body(host.messages());
    }

    /** Drops the length prefix of one encoded bridge message. */
    private static String body(String encoded) {
        return encoded.substring(encoded.indexOf(' ') + 1);
    }
}
