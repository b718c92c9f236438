package it.solvatia.scontrinosemplice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import it.solvatia.plugins.talnetec.TalnetecMainActivity;

/**
 * The app's start under Robolectric (mvn test -Dtest=Start): starts MainActivity, calls one plugin action through
 * Cordova's bridge as the JavaScript would, plays the other programs that the plugin launches, and prints what the
 * plugin hands back to JavaScript. Inputs are system properties: plugin, action, args (the JSON array of arguments);
 * for the Ingenico app: ingenico.installed, ingenico.result, ingenico.resultCode (-1 OK, 0 cancelled).
 * TalnetecMainActivity, which the Talnetec plugin starts, runs until it finishes; its result goes back to the plugin.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final String INGENICO_ACTION = "com.ingenico.pos.external.pay";

    @Test
    public void start() throws Exception {
        String plugin = System.getProperty("plugin", "Ingenico");
        String action = System.getProperty("action", "startPayment");
        String args = System.getProperty("args", "[\"12.50\"]");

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
            TalnetecMainActivity payment = Robolectric.buildActivity(TalnetecMainActivity.class, launched.intent).setup().get();
            // Registration, preparation and payment run on worker threads that post back to the main looper.
            for (long end = System.currentTimeMillis() + 120000; !payment.isFinishing() && System.currentTimeMillis() < end; ) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            System.out.println("TalnetecMainActivity " + (payment.isFinishing() ? "finished" : "still running"));
            shadowOf(host.activity).receiveResult(launched.intent,
                    shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        }
        System.out.println("JavaScript receives: " + host.messages());
    }
}
