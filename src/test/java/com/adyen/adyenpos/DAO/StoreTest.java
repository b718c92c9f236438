/*
 * Checks, in one test, that data written through each DAO comes back through the library's read
 * methods. It stores a payment and a refund and reads them via the library's payment list, then
 * re-stores the refund with a new status. It also stores and reads a merchant receipt, boards a
 * device, writes a log event, and walks a sync batch through store, read and delete. Finally it
 * stores terminal versions and checks which one is lowest per brand model. Each assertion joins
 * several fields with spaces, so one failure shows all of them.
 */
package com.adyen.adyenpos.DAO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.CreateTenderRequest;
import com.adyen.library.ApplicationVersionPaymentDevice;
import com.adyen.library.DeviceInfo;
import com.adyen.library.LogEvent;
import com.adyen.library.Payment;
import com.adyen.library.ProcessingState;
import com.adyen.library.ReceiptType;
import com.adyen.library.real.LibraryReal;
import com.adyen.services.common.Amount;
import com.adyen.services.posregister.Receipt;
import com.adyen.services.posregister.ReceiptLine;
import com.adyen.services.posregister.TenderStates;
import com.adyen.services.posregistersync.TransactionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import standin.StandIns;

/**
 * The SQLite store under job 10: what a transaction, a refund, boarding, logging and the PSP sync store is read back
 * by the readers those jobs use (the DAOs hold the database in statics, hence one test).
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Test
    public void whatTheJobsStoreIsReadBack() throws Exception {
        StandIns.forgetLibrary();
        LibraryReal.registerLib(RuntimeEnvironment.getApplication(), "store-test");
        // 10e: the final poll stores the payment and its receipts; 10g: a refund; 10i reads them back
        TransactionData td = new TransactionData();
        // T-1 is the tender reference that the payment, refund, receipt and log event below all
        // share.
        td.setTenderReference("T-1");
        td.setMerchantReference("Coffee");
        td.setTransactionType(CreateTenderRequest.TransactionTypes.GOODS_SERVICES);
        td.setTransactionReferenceNumber("8815");
        td.setAmount(new Amount(1000L, "EUR"));
        td.setGratuityAmount(new Amount(150L, "EUR"));
        td.setAID("A0000000041010");
        td.setFinalState(TenderStates.APPROVED);
        td.setProcessingState(ProcessingState.Processed);
        td.setDateStarted(new Date(1700000000000L));
        InitiatedTransactionDAO.getInstance().storePayment(
                InitiatedTransaction.getInitiatedTransaction(td, RuntimeEnvironment.getApplication()));
        RefundData refund = new RefundData();
        refund.setTenderReference("T-1");
        refund.setOriginalReference("8815");
        refund.setReference("R-1");
        refund.setModificationAmount(new Amount(500L, "EUR"));
        refund.setStatus(RefundData.Status.PENDING);
        RefundDAO.getInstance().storeRefund(refund);

        Payment p = LibraryReal.getLib().getPaymentByTenderReference("T-1");
        // Amount reads back as 1150, the 1000 amount plus the 150 gratuity. The PSP reference
        // shown is the transaction reference number 8815, and the description is the merchant
        // reference.
        assertEquals("Coffee 8815 1150 EUR APPROVED Processed MasterCard_MasterCard", p.getDescription() + " "
                + p.getPspReference() + " " + p.getAmount().getValue() + " " + p.getAmount().getCurrency() + " "
                + p.getStatus() + " " + p.getProcessingState() + " " + p.getPaymentMethod());
        // The start date survives the round trip to the millisecond.
        assertEquals(new Date(1700000000000L), p.getDatetime());
        assertEquals(1, LibraryReal.getLib().getPayments().size());
        // The refund, stored through its own DAO, shows up on the payment it belongs to.
        RefundData back = p.getRefunds().get(0);
        assertEquals("8815 R-1 500 PENDING", back.getOriginalReference() + " " + back.getReference() + " "
                + back.getModificationAmount().getValue() + " " + back.getStatus());
        RefundData pending = RefundDAO.getInstance().retrieveRefundsByStatus(RefundData.Status.PENDING).get(0);
        pending.setStatus(RefundData.Status.SUBMITTED); // the retry of a queued refund stores it again
        // Storing the same refund again updates it in place: afterwards nothing is pending and the
        // payment still has exactly one refund, now SUBMITTED.
        RefundDAO.getInstance().storeRefund(pending);
        assertEquals(0, RefundDAO.getInstance().retrieveRefundsByStatus(RefundData.Status.PENDING).size());
        assertEquals(RefundData.Status.SUBMITTED, LibraryReal.getLib().getPayments().get(0).getRefunds().get(0).getStatus());
        assertEquals(1, LibraryReal.getLib().getPayments().get(0).getRefunds().size());

        Receipt receipt = new Receipt();
        // Shop is given position 2 and Date position 1, so the read-back order shows that header
        // lines are sorted by position, not by insertion order.
        receipt.setHeader(Arrays.asList(line("Shop", 2, ReceiptLine.Format.Emphasis), line("Date", 1, ReceiptLine.Format.Normal)));
        receipt.setContent(Arrays.asList(line("Total", 1, ReceiptLine.Format.Normal)));
        ReceiptDAO.getInstance().storeReceipt("T-1", 1, ReceiptType.MerchantReceipt, receipt);
        List<Receipt> receipts = LibraryReal.getLib().getReceipts("T-1", ReceiptType.MerchantReceipt);
        assertEquals(1, receipts.size());
        List<ReceiptLine> header = receipts.get(0).getHeader();
        assertEquals("Date Shop", header.get(0).getName() + " " + header.get(1).getName());
        // After sorting, index 1 is Shop, whose Emphasis format and mustPrint flag must survive.
        assertEquals(ReceiptLine.Format.Emphasis, header.get(1).getFormat());
        assertEquals(true, header.get(1).getMustPrint());
        assertEquals("Total", receipts.get(0).getContent().get(0).getName());
        // Receipts are kept per type: the merchant receipt is not returned for the cardholder
        // type.
        assertEquals(0, LibraryReal.getLib().getReceipts("T-1", ReceiptType.CardHolderReceipt).size());

        // 10b/10c: a boarded terminal is listed with what the identify reply gave
        DeviceInfo device = new DeviceInfo();
        device.setDeviceId("00:11:22:33:44:55");
        device.setFriendlyName("adyen-1");
        device.setConnectionType((short) 2);
        // The three strings come back as API version, OS version and type, in that order, and the
        // stored device is listed as registered.
        KnownDevicesDAO.getInstance().storeDevice(device, "api-10", "os-2", "e285p");
        DeviceInfo listed = LibraryReal.getLib().getDeviceList().get(0);
        assertEquals("00:11:22:33:44:55 adyen-1 2 api-10 os-2 e285p true", listed.getDeviceId() + " "
                + listed.getFriendlyName() + " " + listed.getConnectionType() + " " + listed.getApiVersion() + " "
                + listed.getOsVersion() + " " + listed.getType() + " " + listed.isRegistered());

        // 10h: a log event, and the batch and transaction a statusTender reply leaves for the PSP sync
        LogDAO.getInstance().storeTransactionLog(new LogEvent().setLogType(LogEvent.LogType.TRANSACTION)
                .setTenderReference("T-1").setTag("tag").setTimeStamp(5L).setKey1("k1").setData("d"));
        // The log type is matched by its enum name string.
        LogEvent log = LogDAO.getInstance().retrieveLogEventsByTenderReference("T-1", LogEvent.LogType.TRANSACTION.name()).get(0);
        assertEquals("tag 5 k1 d TRANSACTION", log.getTag() + " " + log.getTimeStamp() + " " + log.getKey1() + " "
                + log.getData() + " " + log.getLogType());

        // Arguments are terminal, transaction id, batch id and data; the data comes back as bytes
        // and is compared here as a String.
        SyncActionDAO.getInstance().storeTransaction("P400-1", "tx-1", "b-1", "PHR4Lz4=");
        List<TransactionItem> txs = SyncActionDAO.getInstance().retrieveTransactions("P400-1", "b-1");
        assertEquals("tx-1 PHR4Lz4=", txs.get(0).getTransactionId() + " " + new String(txs.get(0).getTransactionData()));
        // One stored transaction yields one sync item.
        assertEquals(1, SyncActionDAO.getInstance().retrieveSyncItems().size());
        SyncActionDAO.getInstance().storeBatch("P400-1", "b-1", "YmF0Y2g=");
        assertEquals("YmF0Y2g=", new String(SyncActionDAO.getInstance().retrieveBatch("P400-1", "b-1").getSyncToProcessorData()));
        // Once the batch is stored, its transactions for the same terminal and batch no longer
        // read back.
        assertEquals(0, SyncActionDAO.getInstance().retrieveTransactions("P400-1", "b-1").size());
        // The argument order here is batch id first, then terminal id, unlike retrieveBatch.
        SyncActionDAO.getInstance().deleteBatch("b-1", "P400-1");
        assertNull(SyncActionDAO.getInstance().retrieveBatch("P400-1", "b-1"));

        // 10b: each identified terminal's version; the PSP sync action is sent the lowest per brand model, PSP and integrator
        version("E285-1", "VeriFoneE285", "adyen-int-v1_31p0");
        version("E285-2", "VeriFoneE285", "adyen-int-v1_30p2");
        version("P400-1", "VeriFoneP400", "adyen-int-v1_32p0");
        // Worked case: of the two E285 terminals, v1_30p2 is below v1_31p0, so E285-2 is kept, and
        // P400-1 is alone in its model. The expected ids are E285-2 and P400-1.
        List<ApplicationVersionPaymentDevice> lowest = SyncActionDAO.getInstance().retrieveMinimalTerminalVersionsPerBrandModelPspIntegrator();
        assertEquals("E285-2 P400-1", lowest.stream().map(ApplicationVersionPaymentDevice::getTerminalId).collect(Collectors.joining(" ")));
    }

    /**
     * Stores one terminal's version record under its terminal id and brand model.
     */
    private static void version(String terminalId, String brandModel, String apiVersion) {
        ApplicationVersionPaymentDevice version = new ApplicationVersionPaymentDevice(apiVersion);
        version.setBrandModel(brandModel);
        version.setTerminalId(terminalId);
        SyncActionDAO.getInstance().storeTerminalVersion(version);
    }

    /**
     * Every line gets value v, an empty abbreviation and mustPrint true, so only name, position
     * and format vary between lines.
     */
    private static ReceiptLine line(String name, int position, ReceiptLine.Format format) {
        ReceiptLine line = new ReceiptLine();
        line.setName(name);
        line.setValue("v");
        line.setAbbreviation("");
        line.setPosition(position);
        line.setMustPrint(true);
        line.setFormat(format);
        return line;
    }
}
