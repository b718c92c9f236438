/*
 * Persists payment transactions in the SQLite "payment" table and reads them back as Payment
 * objects through a lazily created singleton. storePayment flattens an InitiatedTransaction into
 * ContentValues, writes its dates as UTC text and replaces the row. The retrieve methods build
 * parameterised queries ordered newest first (_id DESC), turn each cursor row into a Payment with
 * fillPayment and then hand the cursor to DbAdapter to close. fillPayment adds up the stored
 * amounts, parses the creation date with a fallback format and, for goods-and-services rows, loads
 * refunds from RefundDAO. Both date formatters are shared static state, and their time zone is set
 * to UTC just before each use.
 */
package com.adyen.adyenpos.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.adyen.library.Payment;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.services.common.Amount;
import com.adyen.services.posregister.CreateTenderRequest;
import com.adyen.util.Text;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Data access object for {@link InitiatedTransaction}
 */
public class InitiatedTransactionDAO {

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static InitiatedTransactionDAO instance;
    /**
     * Projection used by every payment query here; fillPayment looks columns up by name through
     * getColumnIndex, so their order here does not matter, but any column it reads must be listed.
     */
    private static final String[] columns = new String[] { "_id", "terminalId", "merchantreference", "shopperreference",
            "tenderreference", "requestreference", "pspreference", "currency", "gratuitycurrency", "adjustedcurrency",
            "authorisedcurrency", "amount", "gratuityamount", "adjustedamount", "authorisedamount", "cardnumber",
            "cardholdername", "expirymonth", "expiryyear", "cardscheme", "pspstatus", "authcode", "submitted",
            "created", "longitude", "latitude", "swipeksn", "swipetrack1enc", "swipetrack2enc", "state",
            "taxpercentage", "errors", "signature", "created", "tid", "transactiontype", "cardtype",
            "processingstate" };

    private static final String tag = "adyen-lib-" + InitiatedTransactionDAO.class.getSimpleName();

    /**
     * Used for both the created and submitted columns; the trailing 'Z' is a quoted literal, not a
     * zone pattern, so the text is only correct because the zone is set to UTC before each format
     * or parse.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale
            .US); // 2012-11-11T13:47:21Z
    /**
     * Fallback parser for created values stored without the 'T' separator and 'Z' suffix, such as
     * "2012-11-11 13:47:21"; fillPayment also reads these as UTC.
     */
    private static final SimpleDateFormat dateFormatBC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale
            .getDefault()); // backward compatibility

    protected InitiatedTransactionDAO() {
    }

    /**
     * Gets the instance of InitiatedTransactionDAO, creates one if null
     */
    public static synchronized InitiatedTransactionDAO getInstance() {
        if (instance == null) {
            instance = new InitiatedTransactionDAO();
        }
        return instance;
    }

    /**
     * Stores the specified initiatedtransaction into the database
     */
    public void storePayment(InitiatedTransaction initiatedTransaction) {
        ContentValues values = new ContentValues();
        values.put("terminalId", initiatedTransaction.getTerminalId());
        values.put("tid", initiatedTransaction.getTid());
        values.put("transactiontype", initiatedTransaction.getTransactionType());
        values.put("merchantreference", initiatedTransaction.getMerchantReference());
        values.put("shopperreference", initiatedTransaction.getShopperReference());
        values.put("tenderreference", initiatedTransaction.getTenderReference());
        values.put("requestreference", initiatedTransaction.getRequestReference());
        values.put("pspreference", initiatedTransaction.getPspReference());
        // Each Amount is optional: when one is null, neither its currency nor its value column is
        // written.
        if (initiatedTransaction.getAmount() != null) {
            values.put("currency", initiatedTransaction.getAmount().getCurrency());
            values.put("amount", initiatedTransaction.getAmount().getValue());
        }
        if (initiatedTransaction.getAuthorisedAmount() != null) {
            values.put("authorisedcurrency", initiatedTransaction.getAuthorisedAmount().getCurrency());
            values.put("authorisedamount", initiatedTransaction.getAuthorisedAmount().getValue());
        }
        if (initiatedTransaction.getGratuityAmount() != null) {
            values.put("gratuitycurrency", initiatedTransaction.getGratuityAmount().getCurrency());
            values.put("gratuityamount", initiatedTransaction.getGratuityAmount().getValue());
        }
        if (initiatedTransaction.getAdjustedAmount() != null) {
            values.put("adjustedcurrency", initiatedTransaction.getAdjustedAmount().getCurrency());
            values.put("adjustedamount", initiatedTransaction.getAdjustedAmount().getValue());
        }
        values.put("cardnumber", initiatedTransaction.getCardNumber());
        values.put("cardholdername", initiatedTransaction.getCardholderName());
        values.put("expirymonth", initiatedTransaction.getCardExpiryMonth());
        values.put("expiryyear", initiatedTransaction.getCardExpiryYear());
        // The scheme is stored by its enum name, which fillPayment later reads back as the payment
        // method string.
        if (initiatedTransaction.getCardScheme() != null) {
            values.put("cardscheme", initiatedTransaction.getCardScheme().name());
        }
        values.put("cardtype", initiatedTransaction.getCardType());
        values.put("pspstatus", initiatedTransaction.getPspStatus());
        values.put("authcode", initiatedTransaction.getPspAuthCode());

        values.put("longitude", initiatedTransaction.getLongitude());
        values.put("latitude", initiatedTransaction.getLatitude());

        values.put("swipeksn", initiatedTransaction.getSwipeKSN());
        values.put("swipetrack1enc", initiatedTransaction.getSwipeTrack1Encrypted());
        values.put("swipetrack2enc", initiatedTransaction.getSwipeTrack2Encrypted());

        // state of transaction
        values.put("state", initiatedTransaction.getStatus());
        values.put("processingstate", initiatedTransaction.getProcessingState());

        values.put("taxpercentage", initiatedTransaction.getTaxPercentage());
        values.put("errors", initiatedTransaction.getErrors());

        values.put("signature", initiatedTransaction.getSignatureData());

        // Set before formatting so the literal 'Z' matches the written time: a start at 13:47:21
        // UTC on 11 Nov 2012 is stored as 2012-11-11T13:47:21Z whatever the device zone is.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // A missing start date falls back to the current time, so created is filled even when
            // the transaction has no start date.
            if (initiatedTransaction.getDateStarted() != null) {
                values.put("created", dateFormat.format(initiatedTransaction.getDateStarted()));
            } else {
                values.put("created", dateFormat.format(new Date()));
            }
        } catch (Exception e) {
            // formatting errors are ignored
        }
        try {
            // Unlike created, submitted has no fallback and stays unset until the transaction
            // carries a submit date.
            if (initiatedTransaction.getDateSubmitted() != null) {
                values.put("submitted", dateFormat.format(initiatedTransaction.getDateSubmitted()));
            }
        } catch (Exception e) {
            // formatting errors are ignored
        }
        try {
            // replaceOrThrow uses SQLite's INSERT OR REPLACE, so a new row that clashes with an
            // existing one on a unique key replaces it; an SQLException is logged and not passed
            // to the caller.
            DbAdapter.database().replaceOrThrow("payment", null, values);
            DbAdapter.database().close();
        } catch (SQLException e) {
            LogDiagnose.e(tag, "store initiated transaction failed: ", e, false);
        }
    }

    public List<Payment> retrieveAllPayments() {
        // Covers every processing state Util lists, plus rows whose processingstate is still null.
        return retrievePaymentsByProcessingStates(Util.getAllProcessingStates(), true);
    }

    /**
     * Retrieves the payments with one of the given processing states, optionally also those without one
     */
    public List<Payment> retrievePaymentsByProcessingStates(String[] processingState, boolean containingNull) {

        List<Payment> out = new ArrayList<Payment>();

        // For states {"A","B"} with containingNull true, the query runs "processingstate is null
        // or processingstate in (?,?)" with A and B bound; an empty array makes makePlaceholders
        // throw before any query runs.
        Cursor c = retrievePaymentsByProcessingStatesCursor(999, processingState, containingNull);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        c.moveToFirst();

        while (!c.isAfterLast()) {
            Payment tr = fillPayment(c);
            out.add(tr);

            c.moveToNext();
        }

        // The cursor is handed back to DbAdapter for closing only after all rows have been copied
        // into Payment objects.
        DbAdapter.database().close(c);

        return out;
    }

    /**
     * Retrieves the payments with one of the given states
     */
    public List<Payment> retrievePaymentsByStates(String[] states) {
        // Rows with a null state are left out with this overload.
        return retrievePaymentsByStates(states, false);
    }
    
    /**
     * Retrieves the payments with one of the given states, optionally also those without one
     */
    public List<Payment> retrievePaymentsByStates(String[] states, boolean containingNull) {

        List<Payment> out = new ArrayList<Payment>();

        // Same shape as the processing-state lookup, but filters on the state column, still newest
        // first.
        Cursor c = retrievePaymentsByStatesCursor(999, states, containingNull);
        c.moveToFirst();

        while (!c.isAfterLast()) {
            Payment tr = fillPayment(c);
            out.add(tr);

            c.moveToNext();
        }

        DbAdapter.database().close(c);

        return out;
    }

    /**
     * Retrieves a single payment with the specified tenderreference
     *
     * @return matching Payment or null if not found
     */
    public Payment retrievePaymentByTenderReference(String tenderReference) {

        // Rows come newest first (_id DESC) and only the first row is read, so the newest match wins.
        // With matching _ids 7 and 3, the payment from row 7 is returned.
        Payment tr = null;

        Cursor c = retrievePaymentCursorByTenderReference(tenderReference);
        c.moveToFirst();

        if (!c.isAfterLast()) {
            tr = fillPayment(c);

            c.moveToNext();
        }

        DbAdapter.database().close(c);

        return tr;
    }

    /**
     * Retrieves a single payment with the specified pspreference
     *
     * @return matching Payment or null if not found
     */
    public Payment retrievePaymentByPspReference(String pspReference) {

        // Same as by tender reference: with several matches, the row with the highest _id is
        // returned.
        Payment tr = null;

        Cursor c = retrievePaymentCursorByPspReference(pspReference);
        c.moveToFirst();

        if (!c.isAfterLast()) {
            tr = fillPayment(c);

            c.moveToNext();
        }

        DbAdapter.database().close(c);

        return tr;
    }

    /**
     * Fills a single Payment using the content in the Cursor
     */
    private Payment fillPayment(Cursor c) {

        Payment tr = new Payment();

        tr.setTerminalId(c.getString(c.getColumnIndex("terminalId")));
        tr.setTid(c.getString(c.getColumnIndex("tid")));
        tr.setTransactionType(c.getString(c.getColumnIndex("transactiontype")));
        // The merchant reference becomes the payment description; the shopper and request
        // references are among the stored columns not mapped onto the Payment.
        tr.setDescription(c.getString(c.getColumnIndex("merchantreference")));
        tr.setTenderReference(c.getString(c.getColumnIndex("tenderreference")));
        tr.setPspReference(c.getString(c.getColumnIndex("pspreference")));

        // Only the base currency is read; the gratuity and adjusted currency columns play no part
        // in the total.
        String currency = c.getString(c.getColumnIndex("currency"));
        long amount = c.getLong(c.getColumnIndex("amount"));
        long gratuityAmount = c.getLong(c.getColumnIndex("gratuityamount"));
        long adjustedAmount = c.getLong(c.getColumnIndex("adjustedamount"));

        // The payment amount is the sum of base, gratuity and adjustment: 1000 + 150 + 0 in EUR
        // gives an Amount of 1150 EUR. The authorised amount is not part of the total.
        tr.setAmount(new Amount(amount + gratuityAmount + adjustedAmount, currency));

        tr.setStatus(c.getString(c.getColumnIndex("state")));
        tr.setProcessingState(c.getString(c.getColumnIndex("processingstate")));
        // Refunds are loaded only for goods-and-services transactions, with the type matched
        // case-insensitively. The tender reference is preferred, and the PSP reference is used
        // only when the tender reference is empty.
        if (!Text.isEmptyOrNull(tr.getTransactionType())
                && CreateTenderRequest.TransactionTypes.GOODS_SERVICES.name().equalsIgnoreCase(tr.getTransactionType())) {
            if (!Text.isEmptyOrNull(tr.getTenderReference())) {
                tr.setRefunds(RefundDAO.getInstance().retrieveRefundsByTenderReference(tr.getTenderReference()));
            } else if (!Text.isEmptyOrNull(tr.getPspReference())) {
                tr.setRefunds(RefundDAO.getInstance().retrieveRefundsByPspReference(tr.getPspReference()));
            }
        }
        // The current format is tried first; a ParseException falls through to the older
        // space-separated format, and if that also fails the error is logged and the datetime is
        // left unset.
        try {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateFormatBC.setTimeZone(TimeZone.getTimeZone("UTC"));
            tr.setDatetime(dateFormat.parse(c.getString(c.getColumnIndex("created"))));
        } catch (ParseException e) {
            // backward compatibility with the older date format
            new StringBuilder("Using backward compatibility for ").append(c.getString(c.getColumnIndex("created")));
            try {
                tr.setDatetime(dateFormatBC.parse(c.getString(c.getColumnIndex("created"))));
            } catch (ParseException e2) {
                LogDiagnose.e(tag, new StringBuilder("Unable to parse date ").append(c.getString(c.getColumnIndex("created"))).append(
                        " for ").append(tr.getDescription()).toString(), e2, false);
            }
        }

        // The card scheme enum name written by storePayment comes back as a plain payment method
        // string.
        tr.setPaymentMethod(c.getString(c.getColumnIndex("cardscheme")));
        tr.setCardType(c.getString(c.getColumnIndex("cardtype")));

        return tr;

    }

    /**
     * Retrieves a cursor to the payment table
     */
    private Cursor retrievePaymentsByProcessingStatesCursor(int maxResults, String[] processingState,
            boolean containingNull) {

        // For three states this builds "processingstate in (?,?,?)", optionally prefixed by the
        // null test; the array supplies the bound values in order, and no limit is passed, so
        // every match is returned.
        return DbAdapter.database().query(false, "payment", columns,
                (containingNull ? "processingstate is null or " : "") + "processingstate in ("
                        + makePlaceholders(processingState.length) + ")",
                processingState, null, null, "_id DESC", null);
    }
    
    /**
     * Retrieves a cursor to the payment table
     */
    private Cursor retrievePaymentsByStatesCursor(int maxResults, String[] states, boolean containingNull) {

        return DbAdapter.database().query(false, "payment", columns,
                (containingNull ? "state is null or " : "") + "state in (" + makePlaceholders(states.length) + ")",
                states, null, null, "_id DESC", null);
    }

    /**
     * Retrieves the cursor to the payment table for a transaction specified on tenderreference
     * 
     * @return a Cursor pointing to the matching rows of the payment table or empty set if not found
     */
    private Cursor retrievePaymentCursorByTenderReference(String tenderReference) {
        // Results are newest first, so callers that read only the first row get the match with the
        // highest _id.
        return DbAdapter.database().query("payment", columns, "tenderreference = ?",
                new String[] { tenderReference }, null, null, "_id DESC");
    }

    /**
     * Retrieves the cursor to the payment table for a transaction specified on pspreference
     * 
     * @return a Cursor pointing to the matching rows of the payment table or empty set if not found
     */
    private Cursor retrievePaymentCursorByPspReference(String pspReference) {
        return DbAdapter.database().query("payment", columns, "pspreference = ?", new String[] { pspReference },
                null, null, "_id DESC");
    }
    
    /**
     * Returns len comma-separated '?' marks for an SQL IN list: len 3 gives "?,?,?" in a builder
     * sized exactly 2*3-1 = 5 chars. Zero or a negative length throws RuntimeException, so callers
     * must pass at least one value.
     */
    private static String makePlaceholders(int len) {
        if (len <= 0) {
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder((len << 1) - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

}
