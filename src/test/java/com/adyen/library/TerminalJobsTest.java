package com.adyen.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.adyen.adyenpos.service.TerminalConnectIntentService;
import com.adyen.library.exceptions.AlreadyProcessingTransactionException;
import com.adyen.library.real.BtConnection;
import com.adyen.library.real.LibraryReal;
import com.adyen.services.posregister.TenderOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.StandIns;
import standin.psp.PspServer;
import standin.terminal.TerminalShadows;
import standin.terminal.TerminalStandIn;

/**
 * Jobs 10b, 10c, 10d and 10e of the terminal library (its terminal side) against the terminal stand-in on
 * Robolectric's Bluetooth (stubs/standin/terminal), which gets each payment's outcome from the PSP replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TerminalShadows.Device.class, TerminalShadows.Adapter.class })
public class TerminalJobsTest {

    private static final String MERCHANT = "TestMerchant", USER = "ws@Company.Test", PASSWORD = "pass-1";
    private static final String NAME = "adyen-standin-1", ADDRESS = "00:11:22:AA:BB:01";
    private static final TerminalStandIn.Card SIGNATURE_CARD =
            new TerminalStandIn.Card("4111111111111111", "03", "2030", "J. Smith", true);
    private static final TerminalStandIn.Card PIN_CARD =
            new TerminalStandIn.Card("5555555555554444", "03", "2030", "J. Smith", false);

    private final LibraryListener payments = new LibraryListener(false);
    private final TerminalListener events = new TerminalListener(false);
    private PspServer psp;
    private AdyenLibraryInterface lib;
    private TerminalStandIn terminal;

    @Before
    public void startLibraryPspAndTerminal() throws Exception {
        StandIns.forgetLibrary();
        LibraryReal.registerLib(RuntimeEnvironment.getApplication(), "TerminalJobsTest");
        lib = LibraryReal.getLib();
        lib.setServerMode(ServerMode.TEST);
        psp = PspServer.start("127.0.0.2");
        psp.addAccount(MERCHANT, USER, PASSWORD);
        terminal = new TerminalStandIn(NAME, ADDRESS, "T100", "SN100", SIGNATURE_CARD);
        TerminalShadows.pair(terminal);
    }

    @After
    public void stop() {
        lib.disconnectDevice();
        psp.stop();
    }

    /** Job 10b: boarding identifies the terminal, registers it at the PSP and makes it the default device. */
    @Test
    public void boardingRegistersTheTerminalAndMakesItDefault() throws Exception {
        Object[] result = board();
        assertEquals(AddDeviceListener.CompletedStatus.OK, result[0]);
        assertEquals("T100", ((DeviceData) result[2]).getTerminalId());
        assertEquals(ADDRESS, lib.getDefaultDeviceInfo().getDeviceId());
        assertTrue(lib.getDeviceList().get(0).isRegistered());
    }

    /** Job 10c: the bonded terminal is listed, and both scans report it before they finish. */
    @Test
    public void deviceListAndScansShowTheBondedTerminal() throws Exception {
        DeviceInfo listed = lib.getDeviceList(true).get(0);
        assertEquals(NAME, listed.getFriendlyName());
        assertTrue(listed.isPaired());
        assertFalse(listed.isRegistered());

        lib.scanKnownBtDevices(events);
        events.next();
        lib.scanAvailableBtDevices(events);
        assertTrue(lib.isDiscovering());
        lib.stopScanBtDevices();
        events.next();
        assertFalse(lib.isDiscovering());
        assertEquals(events.lines.toString(), 2, events.count("onBtDeviceFound " + NAME + " " + ADDRESS));
    }

    /** Job 10d: a disconnect and a connect of the default terminal reach the connection listener. */
    @Test
    public void disconnectAndConnectAreReported() throws Exception {
        board();
        lib.registerTerminalConnectionListener(events);
        lib.disconnectDevice(false);
        assertFalse(lib.isConnected());
        lib.connectDevice();
        assertTrue(lib.isConnected());
        TerminalListener.await(() -> events.count("onConnected " + NAME) > 0);
        assertTrue(events.lines.toString(), events.count("onDisconnected") > 0 && events.count("onConnecting 0") > 0);
    }

    /** Job 10d, linger timeout: the link stays while it was used in the last 30 s, then it is closed. */
    @Test
    public void lingerTimeoutDisconnectsTheTerminalOnceTheLinkIsIdle() throws Exception {
        board();
        lib.startLingerTimeout(1000);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertTrue(lib.isConnected());
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        TerminalListener.await(() -> !lib.isConnected());
    }

    /** Job 10d, eager connection: the service the library starts connects the default terminal by itself. */
    @Test
    public void eagerConnectionConnectsTheDefaultTerminal() throws Exception {
        board();
        lib.disconnectDevice(false);
        lib.enableEagerConnection();
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TerminalConnectIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(TerminalConnectIntentService.class, started).create().handleIntent();
        TerminalListener.await(() -> BtConnection.isActive());
        assertTrue(lib.isConnected());
    }

    /**
     * Job 10e: a signature card is approved by the PSP; the terminal asks for the receipt, the signature check and
     * the final receipt, each answered by the app's callback.
     */
    @Test
    public void approvedSignaturePaymentAsksForSignatureAndReceipts() throws Exception {
        board();
        Object[] result = pay(1250);
        assertEquals(payments.lines.toString(), TransactionListener.CompletedStatus.APPROVED, result[0]);
        assertEquals(1, events.count("onSignatureRequested EUR 1250"));
        assertEquals(2, events.count("onPrintReceiptRequested"));
        assertEquals(16, additionalData(result).get("pspReference").length());
    }

    /**
     * Job 10e, the callbacks of a PIN payment that asks for additional data and gratuity: the card's data reaches the
     * additional-data callback, whose adjusted amount plus the tip entered is what the PSP authorises; the PIN digits
     * entered are counted up to four.
     */
    @Test
    public void additionalDataAdjustsTheAmountAndTipAndPinDigitsAreReported() throws Exception {
        board();
        terminal.setCard(PIN_CARD);
        terminal.setTip(200);
        events.adjustTo = 1400L;
        Object[] result = pay(1250, TenderOptions.GetAdditionalData, TenderOptions.AskGratuity);
        assertEquals(payments.lines.toString(), TransactionListener.CompletedStatus.APPROVED, result[0]);
        assertEquals(events.lines.toString(), 1, events.count("onAdditionalDataRequested EUR 1250 {cardBin=555555, "
                + "cardHolderName=J. Smith, cardHolderVerificationMethodResults=420302, posAuthAmountCurrency=EUR, "
                + "posAuthAmountValue=1250, posEntryMode=ICC, tid=T100} -> adjust to 1400"));
        assertTrue(events.lines.toString(), events.count("onGratuityEntered EUR 200") > 0);
        assertEquals(Arrays.asList(1, 2, 3, 4), events.lines.stream().filter(l -> l.startsWith("onPinDigitEntered "))
                .map(l -> Integer.valueOf(l.substring(18))).distinct().sorted().collect(Collectors.toList()));
        assertEquals("Authorised EUR 1600", psp.payment(additionalData(result).get("pspReference")));
    }

    /** Job 10e, currency conversion: accepted, the card's currency and converted amount are authorised; else not. */
    @Test
    public void currencyConversionAcceptedOrRejectedDecidesWhatIsAuthorised() throws Exception {
        board();
        terminal.setCard(new TerminalStandIn.Card("4111111111111111", "03", "2030", "J. Smith", true, "USD"));
        terminal.setDcc(1.1, true);
        Object[] accepted = pay(1000);
        assertTrue(events.lines.toString(),
                events.count("onDynamiCurrencyConversionRequested EUR 1000 -> USD 1100 rate 1.1") > 0);
        assertTrue(events.lines.toString(), events.count("onDccAccepted") > 0);
        assertEquals("Authorised USD 1100", psp.payment(additionalData(accepted).get("pspReference")));

        terminal.setDcc(1.1, false);
        Object[] rejected = pay(1000);
        assertTrue(events.lines.toString(), events.count("onDccRejected") > 0);
        assertEquals("Authorised EUR 1000", psp.payment(additionalData(rejected).get("pspReference")));
    }

    /** The PSP refuses an expired card: the terminal ends the tender declined. */
    @Test
    public void expiredCardIsDeclined() throws Exception {
        board();
        terminal.setCard(new TerminalStandIn.Card("4111111111111111", "01", "2020", "J. Smith", false));
        assertEquals(TransactionListener.CompletedStatus.DECLINED, pay(990)[0]);
        assertEquals(0, events.count("onPrintReceiptRequested"));
    }

    /** A declined signature ends the payment declined. */
    @Test
    public void declinedSignatureDeclinesThePayment() throws Exception {
        board();
        events.acceptSignature = false;
        assertEquals(TransactionListener.CompletedStatus.DECLINED, pay(1250)[0]);
        assertEquals(1, events.count("onPrintReceiptRequested"));
    }

    /** A cancel while the terminal waits for the card ends the tender cancelled. */
    @Test
    public void cancelEndsTheTenderCancelled() throws Exception {
        board();
        terminal.setCard(PIN_CARD);
        TransactionRequest request = request(700);
        lib.initiateTransaction(request, payments);
        TerminalListener.await(() -> payments.lines.toString().contains("onStateChanged TENDER_CREATED"));
        try {
            lib.initiateTransaction(request(800), payments);
            fail("a second payment started while one runs");
        } catch (AlreadyProcessingTransactionException expected) {
        }
        lib.cancelTransaction();
        assertEquals(TransactionListener.CompletedStatus.CANCELLED, payments.next()[0]);
    }

    /** A terminal that takes the link but answers nothing: the identify times out and the payment ends in error. */
    @Test
    public void terminalThatDoesNotAnswerEndsThePaymentInError() throws Exception {
        board();
        terminal.setAnswering(false);
        assertEquals(TransactionListener.CompletedStatus.ERROR, pay(500)[0]);
    }

    private Object[] board() throws Exception {
        lib.registerApp(MERCHANT, USER, PASSWORD, payments);
        payments.next();
        lib.addDevice(events, lib.getDeviceList(true).get(0));
        return events.next();
    }

    private TransactionRequest request(long value, TenderOptions... options) {
        TransactionRequest request = new TransactionRequest();
        request.setValue(value);
        request.setCurrencyCode("EUR");
        request.setVendorDescription("order-" + value);
        request.setTenderOptions(new ArrayList<>(Arrays.asList(options)));
        request.getTenderOptions().add(TenderOptions.ReceiptHandler);
        return request;
    }

    private Object[] pay(long value, TenderOptions... options) throws Exception {
        events.answer(lib);
        lib.initiateTransaction(request(value, options), payments);
        return payments.next();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> additionalData(Object[] transactionResult) {
        return (Map<String, String>) transactionResult[3];
    }
}
