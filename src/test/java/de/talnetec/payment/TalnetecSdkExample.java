package de.talnetec.payment;

import android.graphics.Bitmap;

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
 * Example of the payment SDK against the stand-ins (backend accepting shop@example.it/secret, PSP, one bonded
 * terminal): mvn test -Dtest=TalnetecSdkExample -Damount=12.50 -Dcard=4111111111111111 -Dexpiry=03/2030
 * registers, prepares the terminal, pays (startAndWait, the signature confirmed, or declined with -Ddecline=true;
 * -Dsignature=false for a PIN card) and renders the receipt, printing each step. -Dpassword=wrong: the backend refuses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TerminalShadows.Device.class, TerminalShadows.Adapter.class })
public class TalnetecSdkExample {

    @Test
    public void registerPreparePay() throws Exception {
        // The expiry is split on the slash, as MM/YYYY: element 0 is the card's month and element
        // 1 its year.
        String[] expiry = System.getProperty("expiry", "03/2030").split("/");
        // The signature property picks the card kind: true, the default, asks for a signature, and
        // false makes a PIN card.
        StandIns standIns = new StandIns("shop@example.it", "secret", 1, new TerminalStandIn.Card(
                System.getProperty("card", "4111111111111111"), expiry[0], expiry[1], "M. Rossi",
                Boolean.parseBoolean(System.getProperty("signature", "true"))));
        try {
            Talnetec talnetec = standIns.call(() -> TalnetecFactory.registerAndWait(RuntimeEnvironment.getApplication(),
                    "shop@example.it", System.getProperty("password", "secret"), StandIns.API_KEY));
            PairedDevice paired = talnetec.getPairedDevices().get(0);
            System.out.println("registered; paired " + paired.getName() + " " + paired.getId());
            Device device = standIns.call(() -> talnetec.prepareDeviceAndWait(paired));
            System.out.println("prepared " + device.getId() + ": " + talnetec.isDevicePrepared(device.getId()));

            PaymentRequest request = new PaymentRequest(new BigDecimal(System.getProperty("amount", "12.50")),
                    Currency.getInstance("EUR"), UUID.randomUUID().toString(), new GeoLocation(45.4642, 9.19));
            PaymentTask task = talnetec.createPaymentTask(request, device);
            Bitmap signature = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
            PaymentResult result = standIns.call(() -> task.startAndWait(handler -> {
                System.out.println("signature requested");
                // Boolean.getBoolean reads the decline property and is true only when it is set to
                // true, so by default the signature is confirmed.
                if (Boolean.getBoolean("decline")) {
                    handler.declineSignature(signature);
                } else {
                    handler.confirmSignature(signature);
                }
            }));
            // Additional data may be null, and then only the basic fields are printed.
            PaymentResult.AdditionalData data = result.getAdditionalData();
            System.out.println("payment " + result.getId() + " " + result.getState() + " " + result.getAmount() + " "
                    + result.getCurrency() + (data == null ? "" : " auth " + data.getAuthCode() + " pan "
                    + data.getPan() + " " + data.getCardBrandName() + " " + data.getCvm()));
            // Width 384 is passed as the first argument; the printed size shows the height the
            // receipt came out at.
            Bitmap receipt = result.getReceiptGenerator().generateReceipt(384, 20);
            System.out.println("receipt bitmap " + receipt.getWidth() + "x" + receipt.getHeight());
        } catch (TalnetecError e) {
            System.out.println(e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            standIns.stop();
        }
    }
}
