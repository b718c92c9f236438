package com.adyen.library;

import com.adyen.library.real.LibraryReal;
import com.adyen.services.posregister.TenderOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

import standin.psp.PspServer;
import standin.terminal.TerminalShadows;
import standin.terminal.TerminalStandIn;

/**
 * Example of the terminal library's terminal side, run against the terminal stand-in on Robolectric's Bluetooth
 * (stubs/standin/terminal) and the PSP replacement (stubs/standin/psp):
 * mvn test -Dtest=TerminalJobsExample -Dcard=4111111111111111 -Dexpiry=03/2030 -Dcvm=signature -Damount=1250
 * pairs and boards the terminal (addDevice), lists and scans the devices, connects, makes one approved card-present
 * payment (answering the signature and print-receipt callbacks), one refused (card -Drefused.card, expiry
 * -Drefused.expiry, by default an expired card) and one cancelled, printing what each listener receives.
 * Other inputs: -Dholder, -Dcvm (signature or pin), -Dcurrency, -Dterminal.id, -Dterminal.serial, -Dterminal.name,
 * -Dterminal.address, -Dmerchant, -Duser, -Dpassword.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TerminalShadows.Device.class, TerminalShadows.Adapter.class })
public class TerminalJobsExample {

    @Test
    public void boardListConnectPay() throws Exception {
        String merchant = System.getProperty("merchant", "ExampleMerchant");
        String user = System.getProperty("user", "ws@Company.Example");
        String password = System.getProperty("password", "example-pass");
        String holder = System.getProperty("holder", "Example Holder");
        boolean signature = !"pin".equals(System.getProperty("cvm", "signature"));
        PspServer psp = PspServer.start("127.0.0.2");
        psp.addAccount(merchant, user, password);
        try {
            LibraryReal.registerLib(RuntimeEnvironment.getApplication(), "TerminalJobsExample");
            AdyenLibraryInterface lib = LibraryReal.getLib();
            lib.setServerMode(ServerMode.TEST);
            LibraryListener payments = new LibraryListener(true);
            TerminalListener events = new TerminalListener(true);

            TerminalStandIn terminal = new TerminalStandIn(System.getProperty("terminal.name", "adyen-example-1"),
                    System.getProperty("terminal.address", "00:11:22:AA:BB:10"),
                    System.getProperty("terminal.id", "E100"), System.getProperty("terminal.serial", "SN-E100"),
                    card("card", "4111111111111111", "expiry", "03/2030", holder, signature));
            TerminalShadows.pair(terminal);

            System.out.println("registerApp " + merchant + " " + user);
            lib.registerApp(merchant, user, password, payments);
            payments.next();

            System.out.println("scanAvailableBtDevices");
            lib.scanAvailableBtDevices(events);
            events.next();
            DeviceInfo device = lib.getDeviceList(true).get(0);
            System.out.println("addDevice " + device.getFriendlyName() + " " + device.getDeviceId());
            lib.addDevice(events, device);
            if (events.next()[0] != AddDeviceListener.CompletedStatus.OK) {
                return;
            }
            for (DeviceInfo known : lib.getDeviceList(true)) {
                System.out.println("device " + known.getFriendlyName() + " " + known.getDeviceId() + " registered "
                        + known.isRegistered() + " paired " + known.isPaired() + " api " + known.getApiVersion());
            }

            lib.registerTerminalConnectionListener(events);
            lib.setSignatureListener(events);
            lib.setPrintReceiptListener(events);
            System.out.println("connectDevice: connected " + connect(lib));

            long amount = Long.getLong("amount", 1250);
            System.out.println("payment " + amount + " (approved)");
            lib.initiateTransaction(request(amount), payments);
            payments.next();

            terminal.setCard(card("refused.card", "4111111111111111", "refused.expiry", "01/2020", holder, signature));
            System.out.println("payment " + amount + " (refused card)");
            lib.initiateTransaction(request(amount), payments);
            payments.next();

            terminal.setCard(card("card", "4111111111111111", "expiry", "03/2030", holder, false));
            System.out.println("payment " + amount + " (cancelled once the tender is created)");
            lib.initiateTransaction(request(amount), payments);
            TerminalListener.await(() -> payments.lines.get(payments.lines.size() - 1).contains("TENDER_CREATED"));
            lib.cancelTransaction();
            payments.next();

            for (Payment payment : lib.getPayments()) {
                System.out.println("payment " + payment.getTenderReference() + " " + payment.getStatus() + " "
                        + payment.getAmount().getValue() + " " + payment.getDescription());
            }
            lib.disconnectDevice();
        } finally {
            psp.stop();
        }
    }

    private static boolean connect(AdyenLibraryInterface lib) throws Exception {
        lib.connectDevice();
        return lib.isConnected();
    }

    private static TerminalStandIn.Card card(String cardProperty, String card, String expiryProperty, String expiry,
                                             String holder, boolean signature) {
        String[] monthYear = System.getProperty(expiryProperty, expiry).split("/");
        return new TerminalStandIn.Card(System.getProperty(cardProperty, card), monthYear[0], monthYear[1], holder,
                signature);
    }

    private static TransactionRequest request(long amount) {
        TransactionRequest request = new TransactionRequest();
        request.setValue(amount);
        request.setCurrencyCode(System.getProperty("currency", "EUR"));
        request.setVendorDescription("example-" + System.currentTimeMillis());
        request.setTenderOptions(new ArrayList<>(Collections.singletonList(TenderOptions.ReceiptHandler)));
        return request;
    }
}
