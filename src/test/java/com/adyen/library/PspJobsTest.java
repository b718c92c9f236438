package com.adyen.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adyen.adyenpos.DAO.SyncActionDAO;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.library.real.LibraryReal;
import com.adyen.services.common.Amount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

import standin.StandIns;
import standin.psp.PspServer;

/**
 * Jobs 10a, 10f, 10g, 10h and 10i of the terminal library (its PSP side) against the PSP replacement
 * (stubs/standin/psp), whose own checks give the approved and refused results.
 */
@RunWith(RobolectricTestRunner.class)
public class PspJobsTest {

    private static final String MERCHANT = "TestMerchant", USER = "ws@Company.Test", PASSWORD = "pass-1";

    private final LibraryListener listener = new LibraryListener(false);
    private PspServer psp;
    private AdyenLibraryInterface lib;

    @Before
    public void startLibraryAndPsp() throws Exception {
        StandIns.forgetLibrary();
        LibraryReal.registerLib(RuntimeEnvironment.getApplication(), "PspJobsTest");
        lib = LibraryReal.getLib();
        lib.setServerMode(ServerMode.TEST);
        psp = PspServer.start("127.0.0.2");
        psp.addAccount(MERCHANT, USER, PASSWORD);
    }

    @After
    public void stopPsp() {
        psp.stop();
        StandIns.forgetLibrary();
    }

    /** Job 10a: registration stores what later calls need; unRegisterApp forgets it. */
    @Test
    public void registerAppThenUnregister() throws Exception {
        assertFalse(lib.isAppRegistered());
        assertEquals(RegistrationCompleteListener.CompletedStatus.OK, register(PASSWORD)[0]);
        assertTrue(lib.isAppRegistered());
        assertEquals(USER, lib.getMerchantAccountCode());
        assertEquals("[EUR]", lib.getCurrencies().toString());

        lib.unRegisterApp();
        assertFalse(lib.isAppRegistered());
        assertTrue(lib.getCurrencies().isEmpty());
    }

    /** Wrong credentials: the PSP answers 401, the library reports bad credentials and stays unregistered. */
    @Test
    public void wrongPasswordIsRefusedWith401() throws Exception {
        assertEquals(RegistrationCompleteListener.CompletedStatus.ERROR_BADCREDENTIALS, register("wrong")[0]);
        assertFalse(lib.isAppRegistered());
    }

    /** Jobs 10f and 10i: a MOTO payment, its card encrypted with the key from registration, is authorised and kept. */
    @Test
    public void motoPaymentIsAuthorisedAndListed() throws Exception {
        register(PASSWORD);
        Object[] result = moto("4111111111111111", 1250);
        assertEquals(TransactionListener.CompletedStatus.APPROVED, result[0]);
        assertEquals(0, result[2]);
        String pspReference = pspReference(result);
        assertEquals(16, pspReference.length());

        assertEquals(1, lib.getPayments().size());
        Payment payment = lib.getPayments().get(0);
        assertEquals(pspReference, payment.getPspReference());
        assertEquals("APPROVED", payment.getStatus());
        assertEquals(1250, payment.getAmount().getValue());
        assertEquals(ServerMode.TEST, lib.getServerMode());
    }

    /** A card number that fails the Luhn check is refused by the PSP: DECLINED with the MOTO code 41101. */
    @Test
    public void cardWithWrongCheckDigitIsDeclined() throws Exception {
        register(PASSWORD);
        Object[] result = moto("4111111111111112", 1250);
        assertEquals(TransactionListener.CompletedStatus.DECLINED, result[0]);
        assertEquals(41101, result[2]);
        assertEquals("DECLINED", lib.getPayments().get(0).getStatus());
    }

    /** Job 10g: the MOTO payment is refunded through the PSP; a second refund finds nothing left and fails. */
    @Test
    public void refundOfMotoPayment() throws Exception {
        register(PASSWORD);
        String pspReference = pspReference(moto("5555555555554444", 990));

        assertEquals(RefundCompleteListener.CompletedStatus.OK, refund(pspReference, 990)[0]);
        assertEquals(RefundCompleteListener.CompletedStatus.ERROR, refund(pspReference, 990)[0]);
    }

    /** A refund of a reference the PSP does not know is refused. */
    @Test
    public void refundOfUnknownReferenceFails() throws Exception {
        register(PASSWORD);
        assertEquals(RefundCompleteListener.CompletedStatus.ERROR, refund("8800000000000001", 100)[0]);
    }

    /**
     * Job 10h: PSP sync sends the terminal's stored batch and transaction (the PSP asks for them in syncAction) and
     * the diagnostic events (here those of a refund); what the PSP accepted is deleted locally.
     */
    @Test
    public void pspSyncSubmitsBatchesAndLogs() throws Exception {
        register(PASSWORD);
        refund(pspReference(moto("4111111111111111", 500)), 500);
        // as the terminal's synchronise and transaction store them
        SyncActionDAO.getInstance().storeBatch("P400-123456789", "17", "batch-data");
        SyncActionDAO.getInstance().storeTransaction("P400-123456789", "4", "17", "transaction-data");
        awaitDiagnoseLog("Refund submitted", true);

        lib.initiatePspSync(listener);
        assertEquals(PspSyncListener.CompletedStatus.COMPLETED, listener.next()[0]);
        assertTrue(lib.getOffline(), lib.getOffline().contains("no batches\n"));
        assertTrue(lib.getOffline(), lib.getOffline().contains("no transactions\n"));
        awaitDiagnoseLog("Refund submitted", false);
    }

    /** A PSP that accepts the connection and never answers ends the sync in an error instead of holding it forever. */
    @Test
    public void stalledPspEndsTheSyncInError() throws Exception {
        register(PASSWORD);
        psp.stop();
        try (ServerSocket stalled = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.2"))) {
            lib.initiatePspSync(listener);
            assertEquals(PspSyncListener.CompletedStatus.COMPLETED_ERROR, listener.next()[0]);
        }
    }

    /** Waits until the stored diagnostic events do (or no longer) contain the text. */
    private void awaitDiagnoseLog(String text, boolean present) throws InterruptedException {
        TerminalListener.await(() -> lib.getLogs(LogEvent.LogType.DIAGNOSE).contains(text) == present);
    }

    private Object[] register(String password) throws Exception {
        lib.registerApp(MERCHANT, USER, password, listener);
        return listener.next();
    }

    private Object[] moto(String cardNumber, long value) throws Exception {
        MotoTransactionRequest request = new MotoTransactionRequest();
        request.setValue(value);
        request.setCurrencyCode("EUR");
        request.setDescription("order-" + value);
        request.setCardNumber(cardNumber);
        request.setCardHolderName("J. Smith");
        request.setCvc("737");
        request.setExpiryMonth("03");
        request.setExpiryYear("2030");
        lib.initiateTransaction(request, listener);
        return listener.next();
    }

    @SuppressWarnings("unchecked")
    private static String pspReference(Object[] transactionResult) {
        return ((Map<String, String>) transactionResult[3]).get("pspReference");
    }

    private Object[] refund(String pspReference, long value) throws Exception {
        RefundData refund = new RefundData();
        refund.setOriginalReference(pspReference);
        refund.setReference("refund-" + value);
        refund.setModificationAmount(new Amount(value, "EUR"));
        lib.scheduleRefund(refund, listener);
        return listener.next();
    }
}
