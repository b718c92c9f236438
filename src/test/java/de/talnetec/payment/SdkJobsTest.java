package de.talnetec.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.UUID;

import standin.StandIns;
import standin.terminal.TerminalShadows;
import standin.terminal.TerminalStandIn;

/**
 * Job 8, the SDK calls that the plugin does not use (prepareDeviceAndWait, isDevicePrepared, startAndWait, cancel,
 * signature decline, the receipt bitmap), against the backend, PSP and terminal stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TerminalShadows.Device.class, TerminalShadows.Adapter.class })
public class SdkJobsTest {

    private StandIns standIns;
    private Talnetec talnetec;
    private Device device;

    @Before
    public void registerAndPrepare() throws Exception {
        // The last Card argument, true, makes the card ask for a signature, which pay answers.
        standIns = new StandIns("shop@example.it", "secret", 1,
                new TerminalStandIn.Card("4111111111111111", "03", "2030", "M. Rossi", true));
        talnetec = standIns.call(() -> TalnetecFactory.registerAndWait(RuntimeEnvironment.getApplication(),
                "shop@example.it", "secret", StandIns.API_KEY));
        // isDevicePrepared is false before prepareDeviceAndWait; the first test checks it is true
        // for the prepared device.
        assertFalse(talnetec.isDevicePrepared("00:11:22:AA:BB:01"));
        device = standIns.call(() -> talnetec.prepareDeviceAndWait(talnetec.getPairedDevices().get(0)));
    }

    @After
    public void stop() {
        standIns.stop();
    }

    /** A prepared terminal pays with a confirmed signature; the result renders its receipt. */
    @Test
    public void preparedTerminalPaysAndTheResultRendersItsReceipt() throws Exception {
        assertTrue(talnetec.isDevicePrepared(device.getId()));
        PaymentResult result = pay(talnetec.createPaymentTask(request("12.50"), device), true);
        assertEquals(PaymentState.APPROVED, result.getState());
        assertEquals(new BigDecimal("12.50"), result.getAmount());
        assertEquals(Cvm.SIGNATURE, result.getAdditionalData().getCvm());
        // The receipt comes back exactly as wide as the first argument, 384; the second argument
        // is not checked.
        Bitmap receipt = result.getReceiptGenerator().generateReceipt(384, 20);
        assertEquals(384, receipt.getWidth());
    }

    @Test
    public void declinedSignatureDeclinesThePayment() throws Exception {
        // Declining the signature turns the whole payment into DECLINED.
        assertEquals(PaymentState.DECLINED, pay(talnetec.createPaymentTask(request("7"), device), false).getState());
    }

    /** Cancelled before it starts: the backend payment is cancelled and the terminal never sees it. */
    @Test
    public void cancelBeforeStartCancelsThePayment() throws Exception {
        PaymentTask task = talnetec.createPaymentTask(request("3"), device);
        // A cancel before startAndWait still lets startAndWait return, with a result in state
        // CANCELED.
        task.cancel();
        assertEquals(PaymentState.CANCELED, pay(task, true).getState());
    }

    private static PaymentRequest request(String amount) {
        return new PaymentRequest(new BigDecimal(amount), Currency.getInstance("EUR"), UUID.randomUUID().toString(),
                new GeoLocation(45.4642, 9.19));
    }

    /** startAndWait; the signature handler confirms or declines the image that the signer drew. */
    private PaymentResult pay(PaymentTask task, boolean confirm) throws Exception {
        // A blank 300 by 100 bitmap; only the choice between confirm and decline matters here.
        Bitmap signature = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        return standIns.call(() -> task.startAndWait(handler -> {
            if (confirm) {
                handler.confirmSignature(signature);
            } else {
                handler.declineSignature(signature);
            }
        }));
    }
}
