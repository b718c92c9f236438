package it.solvatia.plugins.talnetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.adyen.library.real.LibraryReal;

import de.talnetec.payment.PairedDevice;

import it.solvatia.scontrinosemplice.CordovaHost;
import it.solvatia.scontrinosemplice.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandIns;
import standin.terminal.TerminalShadows;
import standin.terminal.TerminalStandIn;

/**
 * Jobs 4, 5 and 6: the Talnetec plugin's startPayment runs TalnetecMainActivity against the stand-ins (backend,
 * PSP, bonded terminals, GPS) and hands its JSON to JavaScript; and the error paths that the activity checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TerminalShadows.Device.class, TerminalShadows.Adapter.class })
public class TalnetecJobsTest {

    private static final TerminalStandIn.Card PIN_CARD =
            new TerminalStandIn.Card("5555555555554444", "03", "2030", "M. Rossi", false);

    private StandIns standIns;

    @After
    public void stop() {
        standIns.stop();
    }

    /** Job 4: one bonded terminal, a good PIN card: JavaScript gets the approved JSON. */
    @Test
    public void approvedPaymentReachesJavaScript() throws Exception {
        standIns = new StandIns("merchant", "secret", 1, PIN_CARD);
        String js = pay();
        assertTrue(js, js.contains(" S01 Talnetec1 s{\"OrderId\":"));
        assertTrue(js, js.contains("\"Status\":\"APPROVED\",\"amount\":\"1250\",\"currency\":\"EUR\""));
        assertTrue(js, js.contains("\"pan\":\"4444\",\"card_brand_name\":\"MasterCard\""));
    }

    /** Job 5: with two bonded terminals the list shows both, and a tap on the second pays on that one. */
    @Test
    public void severalTerminalsAreListedAndTheTappedOnePays() throws Exception {
        standIns = new StandIns("merchant", "secret", 2, PIN_CARD);
        start();
        ListView list = activity.findViewById(R.id.added_devices_list);
        assertTrue(standIns.runUntil(() -> list.getAdapter() != null, 60000));
        assertEquals(2, list.getCount());
        assertEquals("adyen-standin-2", ((PairedDevice) list.getItemAtPosition(1)).getName());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(finish().contains("\"Status\":\"APPROVED\""));
        assertEquals("00:11:22:AA:BB:02", LibraryReal.getLib().getDefaultDeviceInfo().getDeviceId());
    }

    /**
     * Job 6: a signature card: the activity confirms the bitmap of signature_view and the payment goes on (the
     * terminal waits for the answer far longer than the test).
     */
    @Test
    public void signatureIsConfirmedAndThePaymentGoesOn() throws Exception {
        standIns = new StandIns("merchant", "secret", 1,
                new TerminalStandIn.Card("4111111111111111", "03", "2030", "M. Rossi", true));
        standIns.terminals.get(0).setAttendantTimeoutMillis(600000);
        assertTrue(pay().contains("\"Status\":\"APPROVED\",\"amount\":\"1250\""));
    }

    @Test
    public void declinedCardGivesTheDeclinedJson() throws Exception {
        standIns = new StandIns("merchant", "secret", 1,
                new TerminalStandIn.Card("5555555555554444", "01", "2020", "M. Rossi", false));
        String js = pay();
        assertTrue(js, js.contains(" F09 Talnetec1 s{\"OrderId\":"));
        assertTrue(js, js.endsWith("\"Status\":\"DECLINED\",\"error\":\"Rifiutata\"}"));
    }

    @Test
    public void noPairedTerminalEndsInError() throws Exception {
        standIns = new StandIns("merchant", "secret", 0, PIN_CARD);
        assertTrue(pay().contains(" F09 Talnetec1 sNessun dispositivo associato"));
    }

    @Test
    public void noLocationFixEndsInErrorBeforeAnyPayment() throws Exception {
        standIns = new StandIns("merchant", "secret", 1, PIN_CARD);
        standIns.setLocation(null, null);
        assertTrue(pay().endsWith(" F09 Talnetec1 sImpossibile trovare le coordinate GPS, localizzazione fallita."));
    }

    private CordovaHost host;
    private TalnetecMainActivity activity;

    private Intent intent;

    /** startPayment through Cordova, TalnetecMainActivity run to its end, its result handed back to the plugin. */
    private String pay() throws Exception {
        start();
        return finish();
    }

    private void start() throws Exception {
        host = new CordovaHost();
        host.exec("Talnetec", "startPayment", TalnetecPluginTest.PAY);
        intent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        activity = Robolectric.buildActivity(TalnetecMainActivity.class, intent).setup().get();
    }

    private String finish() throws Exception {
        assertTrue(standIns.runUntil(activity::isFinishing, 90000));
        shadowOf(host.activity).receiveResult(intent, shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        return host.messages();
    }
}
