package it.solvatia.scontrinosemplice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import de.talnetec.payment.PairedDevice;

import it.solvatia.plugins.talnetec.TalnetecMainActivity;

import standin.StandIns;
import standin.terminal.TerminalShadows;
import standin.terminal.TerminalStandIn;

/**
 * The app's start under Robolectric (mvn test -Dtest=Start): starts MainActivity, calls one plugin action through
 * Cordova's bridge as the JavaScript would, plays the other programs that the plugin launches, and prints what the
 * plugin hands back to JavaScript. Inputs are system properties: plugin, action, args (the JSON array of arguments);
 * for the Ingenico app: ingenico.installed, ingenico.result, ingenico.resultCode (-1 OK, 0 cancelled).
 * TalnetecMainActivity, which the Talnetec plugin starts, runs until it finishes against the stand-ins (stubs/standin:
 * backend accepting merchant/secret, PSP, bonded terminals, GPS); its result goes back to the plugin. Its inputs:
 * amount (hundredths), user, password (args is built from them when not given), card, expiry (MM/YYYY),
 * signature (true: the card asks for a signature, else PIN), terminals (how many are bonded), row (the one tapped
 * when several are listed, from 1), location ("lat,lon", or off).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TerminalShadows.Device.class, TerminalShadows.Adapter.class })
public class Start {

    private static final String INGENICO_ACTION = "com.ingenico.pos.external.pay";

    @Test
    public void start() throws Exception {
        String plugin = System.getProperty("plugin", "Ingenico");
        String action = System.getProperty("action", "startPayment");
        String args = System.getProperty("args", !"Talnetec".equals(plugin) ? "[\"12.50\"]"
                : "[\"{\\\"amount\\\":" + System.getProperty("amount", "1250") + ",\\\"username\\\":\\\""
                + System.getProperty("user", "merchant") + "\\\",\\\"password\\\":\\\""
                + System.getProperty("password", "secret") + "\\\"}\"]");

        CordovaHost host = new CordovaHost();
        if (Boolean.parseBoolean(System.getProperty("ingenico.installed", "true"))) {
            ComponentName app = new ComponentName("com.ingenico.pos", "com.ingenico.pos.Pay");
            shadowOf(host.activity.getPackageManager()).addActivityIfNotPresent(app);
            shadowOf(host.activity.getPackageManager()).addIntentFilterForActivity(app, new IntentFilter(INGENICO_ACTION));
        }
        System.out.println("cordova.exec(" + plugin + ", " + action + ", " + args + ")");
        host.exec(plugin, action, args);

        ShadowActivity.IntentForResult launched = shadowOf(host.activity).getNextStartedActivityForResult();
        if (launched != null && INGENICO_ACTION.equals(launched.intent.getAction())) {
            System.out.println("Ingenico app asked to pay " + launched.intent.getStringExtra(INGENICO_ACTION + ".amount"));
            Intent answer = new Intent()
                    .putExtra("result", Integer.getInteger("ingenico.result", 190))
                    .putExtra(INGENICO_ACTION + ".amount", launched.intent.getStringExtra(INGENICO_ACTION + ".amount"))
                    .putExtra(INGENICO_ACTION + ".pan", "************0026")
                    .putExtra(INGENICO_ACTION + ".authoritation_number", "123456");
            shadowOf(host.activity).receiveResult(launched.intent,
                    Integer.getInteger("ingenico.resultCode", Activity.RESULT_OK), answer);
        }
        if (launched != null && launched.intent.getComponent() != null
                && TalnetecMainActivity.class.getName().equals(launched.intent.getComponent().getClassName())) {
            String[] expiry = System.getProperty("expiry", "03/2030").split("/");
            StandIns standIns = new StandIns("merchant", "secret", Integer.getInteger("terminals", 1),
                    new TerminalStandIn.Card(System.getProperty("card", "4111111111111111"), expiry[0], expiry[1],
                            "M. Rossi", Boolean.getBoolean("signature")));
            String[] location = System.getProperty("location", "45.4642,9.19").split(",");
            System.out.println("stand-ins: backend accepts merchant/secret; " + standIns.terminals.size()
                    + " bonded terminal(s) reading card " + System.getProperty("card", "4111111111111111") + " "
                    + String.join("/", expiry) + (Boolean.getBoolean("signature") ? " (signature)" : " (PIN)")
                    + "; location " + String.join(",", location));
            if (location.length == 2) {
                standIns.setLocation(Double.valueOf(location[0]), Double.valueOf(location[1]));
            } else {
                standIns.setLocation(null, null);
            }
            TalnetecMainActivity payment = Robolectric.buildActivity(TalnetecMainActivity.class, launched.intent).setup().get();
            ListView list = payment.findViewById(R.id.added_devices_list);
            // Registration, preparation and payment run on worker threads that post back to the main looper.
            standIns.runUntil(() -> payment.isFinishing() || list.getAdapter() != null, 120000);
            if (!payment.isFinishing() && list.getAdapter() != null) {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    PairedDevice device = (PairedDevice) list.getItemAtPosition(i);
                    System.out.println("row " + (i + 1) + ": " + device.getName() + " " + device.getId());
                }
                int row = Integer.getInteger("row", 1) - 1;
                System.out.println("tap on row " + (row + 1));
                list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            }
            standIns.runUntil(payment::isFinishing, 120000);
            standIns.stop();
            System.out.println("TalnetecMainActivity " + (payment.isFinishing() ? "finished" : "still running"));
            shadowOf(host.activity).receiveResult(launched.intent,
                    shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        }
        System.out.println("JavaScript receives: " + host.messages());
    }
}
