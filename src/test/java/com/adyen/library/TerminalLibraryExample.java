package com.adyen.library;

import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.library.real.LibraryReal;
import com.adyen.services.common.Amount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import standin.psp.PspServer;

/**
 * Example of the terminal library's PSP side, run against the PSP replacement (stubs/standin/psp):
 * mvn test -Dtest=TerminalLibraryExample -Dcard=4111111111111111 -Dexpiry=03/2030 -Damount=1250
 * registers the app, makes a MOTO payment, refunds it and runs a PSP sync, printing what each listener receives.
 * Other inputs: -Dcurrency, -Drefund (amount), -Dreference (to refund another PSP reference), -Dmode (TEST, DEV, BETA,
 * LIVE), -Dmerchant, -Duser, -Dpassword (what the app sends), -Dpsp.password (what the PSP accepts).
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalLibraryExample {

    @Test
    public void registerPayRefundSync() throws Exception {
        String merchant = System.getProperty("merchant", "ExampleMerchant");
        String user = System.getProperty("user", "ws@Company.Example");
        PspServer psp = PspServer.start("127.0.0.2");
        psp.addAccount(merchant, user, System.getProperty("psp.password", "example-pass"));
        try {
            LibraryReal.registerLib(RuntimeEnvironment.getApplication(), "TerminalLibraryExample");
            AdyenLibraryInterface lib = LibraryReal.getLib();
            lib.setServerMode(ServerMode.valueOf(System.getProperty("mode", "TEST")));
            LibraryListener listener = new LibraryListener(true);

            System.out.println("registerApp " + merchant + " " + user);
            lib.registerApp(merchant, user, System.getProperty("password", "example-pass"), listener);
            listener.next();
            System.out.println("isAppRegistered " + lib.isAppRegistered() + ", currencies " + lib.getCurrencies());
            if (!lib.isAppRegistered()) {
                return;
            }

            long amount = Long.getLong("amount", 1250);
            String currency = System.getProperty("currency", "EUR");
            String[] expiry = System.getProperty("expiry", "03/2030").split("/");
            MotoTransactionRequest moto = new MotoTransactionRequest();
            moto.setValue(amount);
            moto.setCurrencyCode(currency);
            moto.setDescription("example-" + System.currentTimeMillis());
            moto.setCardNumber(System.getProperty("card", "4111111111111111"));
            moto.setCardHolderName("Example Holder");
            moto.setCvc("737");
            moto.setExpiryMonth(expiry[0]);
            moto.setExpiryYear(expiry[1]);
            System.out.println("MOTO payment " + amount + " " + currency + " card " + moto.getCardNumber());
            lib.initiateTransaction(moto, listener);
            @SuppressWarnings("unchecked")
            Map<String, String> additionalData = (Map<String, String>) listener.next()[3];

            RefundData refund = new RefundData();
            refund.setOriginalReference(System.getProperty("reference", additionalData.get("pspReference")));
            refund.setReference("refund-" + moto.getDescription());
            refund.setModificationAmount(new Amount(Long.getLong("refund", amount), currency));
            System.out.println("refund " + refund.getModificationAmount().getValue() + " of "
                    + refund.getOriginalReference());
            lib.scheduleRefund(refund, listener);
            listener.next();

            System.out.println("PSP sync");
            lib.initiatePspSync(listener);
            listener.next();
            for (Payment payment : lib.getPayments()) {
                System.out.println("payment " + payment.getPspReference() + " " + payment.getStatus() + " "
                        + payment.getAmount().getValue() + " " + payment.getDescription());
            }
        } finally {
            psp.stop();
        }
    }
}
