package com.adyen.library;

import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.library.real.LibraryReal;
import com.adyen.services.common.Amount;
import com.adyen.services.posregister.TenderOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import standin.StandIns;
import standin.psp.PspServer;
import standin.terminal.TerminalShadows;
import standin.terminal.TerminalStandIn;

/**
 * Example of the terminal library's PSP side, run against the PSP replacement (stubs/standin/psp):
 * mvn test -Dtest=TerminalLibraryExample -Dcard=4111111111111111 -Dexpiry=03/2030 -Damount=1250
 * registers the app, makes a MOTO payment, refunds it and runs a PSP sync, printing what each listener receives.
 * Other inputs: -Dcurrency, -Drefund (amount), -Dreference (to refund another PSP reference), -Dmode (TEST, DEV, BETA,
 * LIVE), -Dmerchant, -Duser, -Dpassword (what the app sends), -Dpsp.password (what the PSP accepts).
 *
 * Its terminal side runs against the terminal stand-in on Robolectric's Bluetooth (stubs/standin/terminal):
 * mvn test -Dtest=TerminalLibraryExample#boardListConnectPay -Dcard=4111111111111111 -Dexpiry=03/2030 -Dcvm=signature
 * pairs and boards the terminal (addDevice), lists and scans the devices, connects, makes one approved card-present
 * payment that asks for additional data and gratuity (answering the signature, print-receipt and additional-data
 * callbacks; the gratuity, PIN digit and currency conversion callbacks report), one refused (card -Drefused.card, expiry
 * -Drefused.expiry, by default an expired card) and one cancelled, printing what each listener receives and what the
 * PSP authorised. Other inputs: -Dholder, -Dcvm (signature or pin), -Dcurrency, -Dadjust (the amount the additional
 * data callback adjusts to), -Dtip (entered by the cardholder, default 150), -Dcard.currency (the card's own: a
 * conversion is offered at -Ddcc.rate, default 1.085, which the cardholder accepts unless -Ddcc=reject),
 * -Dterminal.id, -Dterminal.serial, -Dterminal.name, -Dterminal.address, -Dmerchant, -Duser, -Dpassword.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TerminalShadows.Device.class, TerminalShadows.Adapter.class })
public class TerminalLibraryExample {

    @Before
    public void freshLibrary() {
        // Both tests call the static LibraryReal.registerLib and getLib, so this runs before each
        // test to keep one test from starting on the library state the other left.
        StandIns.forgetLibrary();
    }

    @Test
    public void registerPayRefundSync() throws Exception {
        String merchant = System.getProperty("merchant", "ExampleMerchant");
        String user = System.getProperty("user", "ws@Company.Example");
        PspServer psp = PspServer.start("127.0.0.2");
        // The app sends -Dpassword and the PSP accepts -Dpsp.password, and both share a default.
        // Registration therefore succeeds unless the two are set to differ; in that case
        // isAppRegistered below is false and the test returns early.
        psp.addAccount(merchant, user, System.getProperty("psp.password", "example-pass"));
        try {
            LibraryReal.registerLib(RuntimeEnvironment.getApplication(), "TerminalLibraryExample");
            AdyenLibraryInterface lib = LibraryReal.getLib();
            // valueOf throws IllegalArgumentException for a -Dmode that is not exactly the name of
            // a ServerMode constant, case included.
            lib.setServerMode(ServerMode.valueOf(System.getProperty("mode", "TEST")));
            LibraryListener listener = new LibraryListener(true);

            System.out.println("registerApp " + merchant + " " + user);
            lib.registerApp(merchant, user, System.getProperty("password", "example-pass"), listener);
            // Takes registerApp's completion before anything reads the registration state or the
            // currencies.
            listener.next();
            System.out.println("isAppRegistered " + lib.isAppRegistered() + ", currencies " + lib.getCurrencies());
            // An unregistered app ends the test here without failing it, so wrong credentials
            // print their outcome instead of raising an assertion error. The finally block still
            // stops the PSP.
            if (!lib.isAppRegistered()) {
                return;
            }

            long amount = Long.getLong("amount", 1250);
            String currency = System.getProperty("currency", "EUR");
            // The expiry must contain a slash: "03/2030" splits into month "03" and year "2030".
            // Without a slash, expiry[1] throws ArrayIndexOutOfBoundsException.
            String[] expiry = System.getProperty("expiry", "03/2030").split("/");
            MotoTransactionRequest moto = new MotoTransactionRequest();
            moto.setValue(amount);
            moto.setCurrencyCode(currency);
            // The millisecond timestamp makes each run's description distinct, and the refund
            // reference below is built from it.
            moto.setDescription("example-" + System.currentTimeMillis());
            moto.setCardNumber(System.getProperty("card", "4111111111111111"));
            moto.setCardHolderName("Example Holder");
            moto.setCvc("737");
            moto.setExpiryMonth(expiry[0]);
            moto.setExpiryYear(expiry[1]);
            System.out.println("MOTO payment " + amount + " " + currency + " card " + moto.getCardNumber());
            lib.initiateTransaction(moto, listener);
            // Element 3 of the transaction's completion is its additional-data map, and the refund
            // reads the PSP reference from it.
            @SuppressWarnings("unchecked")
            Map<String, String> additionalData = (Map<String, String>) listener.next()[3];

            RefundData refund = new RefundData();
            // -Dreference refunds another payment instead of the one just made. Without it, the
            // refund targets this payment's pspReference, which is null if the map has no such
            // key.
            refund.setOriginalReference(System.getProperty("reference", additionalData.get("pspReference")));
            refund.setReference("refund-" + moto.getDescription());
            // Long.getLong falls back to the payment amount, so by default the whole payment is
            // refunded in the same currency, e.g. 1250 EUR.
            refund.setModificationAmount(new Amount(Long.getLong("refund", amount), currency));
            System.out.println("refund " + refund.getModificationAmount().getValue() + " of "
                    + refund.getOriginalReference());
            lib.scheduleRefund(refund, listener);
            listener.next();

            System.out.println("PSP sync");
            lib.initiatePspSync(listener);
            listener.next();
            // getPayments is read after the sync's completion has been taken, so it lists what the
            // library holds after syncing.
            for (Payment payment : lib.getPayments()) {
                System.out.println("payment " + payment.getPspReference() + " " + payment.getStatus() + " "
                        + payment.getAmount().getValue() + " " + payment.getDescription());
            }
        } finally {
            psp.stop();
        }
    }

    @Test
    public void boardListConnectPay() throws Exception {
        String merchant = System.getProperty("merchant", "ExampleMerchant");
        String user = System.getProperty("user", "ws@Company.Example");
        String password = System.getProperty("password", "example-pass");
        String holder = System.getProperty("holder", "Example Holder");
        // Any cvm value other than "pin", including a misspelling or no value, selects a signature
        // card.
        boolean signature = !"pin".equals(System.getProperty("cvm", "signature"));
        PspServer psp = PspServer.start("127.0.0.2");
        psp.addAccount(merchant, user, password);
        try {
            LibraryReal.registerLib(RuntimeEnvironment.getApplication(), "TerminalLibraryExample");
            AdyenLibraryInterface lib = LibraryReal.getLib();
            lib.setServerMode(ServerMode.TEST);
            LibraryListener payments = new LibraryListener(true);
            TerminalListener events = new TerminalListener(true);

            // card.currency is null unless set, and the class comment ties the conversion offer to
            // the card having its own currency.
            TerminalStandIn terminal = new TerminalStandIn(System.getProperty("terminal.name", "adyen-example-1"),
                    System.getProperty("terminal.address", "00:11:22:AA:BB:10"),
                    System.getProperty("terminal.id", "E100"), System.getProperty("terminal.serial", "SN-E100"),
                    card("card", "4111111111111111", "expiry", "03/2030", holder, signature,
                            System.getProperty("card.currency")));
            terminal.setTip(Long.getLong("tip", 150));
            // The conversion is accepted for any -Ddcc value except "reject", including no value.
            // The rate must parse as a double, or this throws NumberFormatException.
            terminal.setDcc(Double.parseDouble(System.getProperty("dcc.rate", "1.085")),
                    !"reject".equals(System.getProperty("dcc")));
            // Without -Dadjust, Long.getLong returns null, and the additional-data callback then
            // lets the amount process unchanged.
            events.adjustTo = Long.getLong("adjust");
            // The terminal is paired before the scan and getDeviceList(true), which then return it
            // as the first device.
            TerminalShadows.pair(terminal);

            System.out.println("registerApp " + merchant + " " + user);
            lib.registerApp(merchant, user, password, payments);
            payments.next();

            System.out.println("scanAvailableBtDevices");
            lib.scanAvailableBtDevices(events);
            events.next();
            // get(0) takes the first listed device; with nothing paired it throws
            // IndexOutOfBoundsException.
            DeviceInfo device = lib.getDeviceList(true).get(0);
            System.out.println("addDevice " + device.getFriendlyName() + " " + device.getDeviceId());
            lib.addDevice(events, device);
            // Element 0 of addDevice's completion is its status. Any status other than OK ends the
            // test before connecting or paying.
            if (events.next()[0] != AddDeviceListener.CompletedStatus.OK) {
                return;
            }
            for (DeviceInfo known : lib.getDeviceList(true)) {
                System.out.println("device " + known.getFriendlyName() + " " + known.getDeviceId() + " registered "
                        + known.isRegistered() + " paired " + known.isPaired() + " api " + known.getApiVersion());
            }

            lib.registerTerminalConnectionListener(events);
            // The transaction callbacks are routed to events before the first initiateTransaction,
            // because the payments below rely on events to answer the signature, receipt and
            // additional-data requests.
            events.answer(lib);
            System.out.println("connectDevice: connected " + connect(lib));

            long amount = Long.getLong("amount", 1250);
            System.out.println("payment " + amount + " (approved, with additional data and gratuity)");
            lib.initiateTransaction(request(amount, TenderOptions.GetAdditionalData, TenderOptions.AskGratuity),
                    payments);
            @SuppressWarnings("unchecked")
            Map<String, String> approved = (Map<String, String>) payments.next()[3];
            System.out.println("PSP: " + psp.payment(approved.get("pspReference")));

            // By default the expiry is 01/2020, which lies in the past and which the PSP refuses.
            // The signature choice is kept, but no card currency is passed.
            terminal.setCard(card("refused.card", "4111111111111111", "refused.expiry", "01/2020", holder, signature,
                    null));
            System.out.println("payment " + amount + " (refused card)");
            lib.initiateTransaction(request(amount), payments);
            payments.next();

            terminal.setCard(card("card", "4111111111111111", "expiry", "03/2030", holder, false, null));
            System.out.println("payment " + amount + " (cancelled once the tender is created)");
            // Lines logged before this payment are skipped, so the TENDER_CREATED state of an
            // earlier payment cannot satisfy the wait.
            int before = payments.lines.size();
            lib.initiateTransaction(request(amount), payments);
            TerminalListener.await(() -> payments.lines.subList(before, payments.lines.size()).stream()
                    .anyMatch(line -> line.startsWith("onStateChanged TENDER_CREATED")));
            // The wait above places the cancel after the tender's creation, and the next() that
            // follows takes the completion that the cancel brings.
            lib.cancelTransaction();
            payments.next();

            for (Payment payment : lib.getPayments()) {
                System.out.println("payment " + payment.getTenderReference() + " " + payment.getStatus() + " "
                        + payment.getAmount().getValue() + " " + payment.getDescription());
            }
            // The disconnect sits inside try, so an early return after a failed addDevice skips
            // it, while finally still stops the PSP.
            lib.disconnectDevice();
        } finally {
            psp.stop();
        }
    }

    // Returns isConnected right after connectDevice returns; it does not wait for an onConnected
    // callback.
    private static boolean connect(AdyenLibraryInterface lib) throws Exception {
        lib.connectDevice();
        return lib.isConnected();
    }

    // Reads the card number from cardProperty and the expiry from expiryProperty, falling back to
    // the given defaults. With no properties set, "03/2030" yields month "03" and year "2030". An
    // expiry without a slash throws ArrayIndexOutOfBoundsException.
    private static TerminalStandIn.Card card(String cardProperty, String card, String expiryProperty, String expiry,
                                             String holder, boolean signature, String currency) {
        String[] monthYear = System.getProperty(expiryProperty, expiry).split("/");
        return new TerminalStandIn.Card(System.getProperty(cardProperty, card), monthYear[0], monthYear[1], holder,
                signature, currency);
    }

    private static TransactionRequest request(long amount, TenderOptions... options) {
        TransactionRequest request = new TransactionRequest();
        request.setValue(amount);
        // Every card-present payment takes its currency from -Dcurrency, with EUR as the default.
        request.setCurrencyCode(System.getProperty("currency", "EUR"));
        request.setVendorDescription("example-" + System.currentTimeMillis());
        // The options are copied into a new ArrayList because Arrays.asList is fixed-size and
        // ReceiptHandler is appended next. Every request therefore asks for the receipt callback
        // on top of the given options.
        request.setTenderOptions(new ArrayList<>(Arrays.asList(options)));
        request.getTenderOptions().add(TenderOptions.ReceiptHandler);
        return request;
    }
}
