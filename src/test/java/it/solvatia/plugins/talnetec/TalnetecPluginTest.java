/*
 * Runs the plugin registered as Talnetec inside a CordovaHost, replays results of
 * TalnetecMainActivity through the host activity, and checks the text each outcome sends to
 * JavaScript. The last test drives SignatureActivity with synthetic touches and checks what
 * SignatureCache holds after a confirm and after a decline.
 */
package it.solvatia.plugins.talnetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import it.solvatia.scontrinosemplice.CordovaHost;
import it.solvatia.scontrinosemplice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;

import standin.StandIns;

/**
 * Jobs 4 and 7: the Talnetec plugin's startPayment runs TalnetecMainActivity and hands its result to JavaScript;
 * SignatureActivity keeps a drawn, confirmed signature in SignatureCache.
 */
@RunWith(RobolectricTestRunner.class)
public class TalnetecPluginTest {

    /**
     * An array holding one string that is itself JSON; amount 1250 reaches the activity as the
     * intTotal extra and becomes the total 12.50. TalnetecJobsTest uses it too.
     */
    static final String PAY = "[\"{\\\"amount\\\":1250,\\\"description\\\":\\\"Caffe\\\",\\\"email\\\":\\\"c@x.it\\\","
            + "\\\"username\\\":\\\"merchant\\\",\\\"password\\\":\\\"secret\\\"}\"]";

    @Test
    public void startPaymentRunsTalnetecMainActivityWhoseErrorReachesJavaScript() throws Exception {
        CordovaHost host = new CordovaHost();
        host.exec("Talnetec", "startPayment", PAY);

        Intent intent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(TalnetecMainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1250, intent.getIntExtra("intTotal", 0));
        assertEquals("merchant", intent.getStringExtra("username"));
        assertEquals("secret", intent.getStringExtra("password"));

        TalnetecMainActivity payment = Robolectric.buildActivity(TalnetecMainActivity.class, intent).setup().get();
        // mTotal is private and read by reflection; BigDecimal equality also compares scale, so
        // 12.5 would fail.
        assertEquals(new BigDecimal("12.50"), ReflectionHelpers.getField(payment, "mTotal"));
        // No backend here: the login fails on the network, which ends the activity with its error.
        StandIns.idleUntil(payment::isFinishing, 30000);
        ShadowActivity shadow = shadowOf(payment);
        // The error result is passed to the host unchanged, and the plugin's failure message
        // includes the login URL that failed.
        assertEquals(TalnetecMainActivity.CALLBACK_RESULT_ERROR, shadow.getResultCode());
        shadowOf(host.activity).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
        String js = host.messages();
        assertTrue(js, js.contains(" F09 Talnetec1 sControllare che il dispositivo talnetec sia attivo"));
        assertTrue(js, js.contains("https://apiproxy.vendor.example/api/user/login"));
    }

    @Test
    public void pluginHandsResultsAndItsOwnErrorsToJavaScript() throws Exception {
        CordovaHost host = new CordovaHost();
        host.exec("Talnetec", "startPayment", PAY);
        Intent intent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        // The ObjectJson of a success result goes to JavaScript as a string, unchanged.
        shadowOf(host.activity).receiveResult(intent, TalnetecMainActivity.CALLBACK_RESULT_SUCCESS,
                new Intent().putExtra("ObjectJson", "{\"Status\":\"APPROVED\"}"));
        assertTrue(host.messages().endsWith(" S01 Talnetec1 s{\"Status\":\"APPROVED\"}"));

        host.exec("Talnetec", "startPayment", PAY);
        intent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        // The ErrorMessage of an error result becomes the failure text; the callback id is now
        // Talnetec2 on this host.
        shadowOf(host.activity).receiveResult(intent, TalnetecMainActivity.CALLBACK_RESULT_ERROR,
                new Intent().putExtra("ErrorMessage", "Rifiutata"));
        assertTrue(host.messages().endsWith(" F09 Talnetec2 sRifiutata"));

        host.exec("Talnetec", "startPayment", PAY);
        intent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        // RESULT_CANCELED without an Intent sends nothing to JavaScript, so no message is queued.
        shadowOf(host.activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals("", host.messages());

        // An amount given as the string 12,50 fails the plugin's parsing and comes back as a JSON
        // error under Talnetec4.
        host.exec("Talnetec", "startPayment", "[\"{\\\"amount\\\":\\\"12,50\\\"}\"]");
        String js = host.messages();
        assertTrue(js, js.endsWith(" F09 Talnetec4 s{\"error\":\"Plugin error when try parse the serialized object.\"}"));
        // An action the plugin does not know gets a JSON error of its own.
        host.exec("Talnetec", "refund", "[]");
        js = host.messages();
        assertTrue(js, js.contains("Talnetec5 s{\"error\":\"Talnetec cordova plugin API:Action not found!\"}"));
    }

    @Test
    public void confirmedSignatureLandsInTheCacheAndDeclineLeavesItEmpty() {
        SignatureCache cache = SignatureCache.getInstance();
        // setup runs the lifecycle far enough that the pad has a laid-out size, which the checks
        // below compare with the decoded image.
        Activity activity = Robolectric.buildActivity(SignatureActivity.class).setup().get();
        View pad = activity.findViewById(R.id.signature_view);
        assertTrue(pad.getParent().getParent() instanceof SignatureMainLayout);
        draw(pad);
        activity.findViewById(R.id.confirm_button).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(SignatureActivity.ACTION_CONFIRM, shadowOf(activity).getResultIntent().getAction());
        // The cache holds the confirmed image as Base64 bytes that decode to a bitmap as wide as
        // the pad.
        byte[] png = Base64.decode(cache.getBase64Signature(), Base64.DEFAULT);
        assertEquals(pad.getWidth(), BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        // getAndClearSignature hands the bitmap out once and empties the cache, so the next call
        // returns null.
        Bitmap signature = cache.getAndClearSignature();
        assertTrue(pad.getWidth() > 1 && signature.getHeight() == pad.getHeight());
        assertNull(cache.getAndClearSignature());

        activity = Robolectric.buildActivity(SignatureActivity.class).setup().get();
        draw(activity.findViewById(R.id.signature_view));
        activity.findViewById(R.id.decline_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // After a decline the Base64 text is empty and there is no bitmap.
        assertEquals("", cache.getBase64Signature());
        assertNull(cache.getAndClearSignature());
    }

    /**
     * One horizontal stroke from x 20 to 100 at y 20: down, move and up events with rising event
     * times.
     */
    private static void draw(View pad) {
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 20, 0));
    }
}
