package com.talnetec.payment.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import java.util.Currency;
import java.util.Map;

/**
 * The class connecting to the payment application. The typical flow of starting a payment with this
 * API is:
 * <ol>
 *     <li>configure by calling {@link #configure(String)}</li>
 *     <li>Optional: check if the payment application is available calling {@link #isTalnetecAvailable(android.content.Context)}</li>
 *     <li>Start the payment by calling {@link #initiatePayment(android.app.Activity, String, TransactionRequest)}</li>
 *     <li>Receive the result of the transaction by implementing the onActivityResult method in your activity
 *     and then call {@link #handleIntent(int, android.content.Intent, TalnetecResponseListener)} with
 *     the data from the onActivityResult method</li>
 * </ol>
  */
public class TalnetecApi {

    public static final String EXTRA_AMOUNT = "amount";
    public static final String EXTRA_CURRENCY = "currency";
    public static final String EXTRA_DESCRIPTION = "description";
    public static final String EXTRA_IMAGE = "image";
    public static final String EXTRA_ORIENTATION = "orientation";
    public static final String EXTRA_VERIFICATION = "verification";
    public static final String EXTRA_TRANSACTION_DATA = "transaction_data";
    public static final String EXTRA_ORDER_ID = "orderId";
    public static final String EXTRA_USER_EMAIL = "user_email";
    public static final String EXTRA_ORIGINAL_REQUEST = "original_request";
    public static final String EXTRA_REFUND_ONLY = "refund_only";
    public static final String EXTRA_STATUS = "status";

    public static final String ACTION_PAY = "payment.ACTION_PAYMENT_REQUEST";
    public static final String ACTION_REFUND = "payment.ACTION_REFUND";
    public static final String ACTION_SALES_HISTORY = "payment.ACTION_SALES_HISTORY";

    private static final String TALNETEC_PACKAGE = "de.talnetec.androidphone";

    private static final int REFUND_REQUEST_CODE = 131;
    private static final int SALES_HISTORY_REQUEST_CODE = 132;

    private TalnetecApi() {
    }

    private static String apiKey = null;

    private static final int PAYMENT_REQUEST_CODE = 133;

    private static Orientation orientation = Orientation.DEFAULT;

    /**
     * Configures this class with your application specific API key.
     * @param apiKey your api key
     */
    public static void configure(String apiKey) {
        TalnetecApi.apiKey = apiKey;
    }

    /**
     * Same as the other configure method but also sets the desired orientation. This is used by the
     * {@link #initiatePayment(android.app.Activity, String, TransactionRequest)},
     * {@link #openSalesHistory(android.app.Activity)} and
     * {@link #openTransactionDetails(android.app.Activity, String, boolean)} methods.
     * @param apiKey your api key
     * @param orientation the desired orientation of the activities launched from your app
     */
    public static void configure(String apiKey, Orientation orientation) {
        TalnetecApi.apiKey = apiKey;
        TalnetecApi.orientation = orientation;
    }

    /**
     * Tells if the TalnetecApi class has been configured or not. This tells only if the api key is
     * set. The verification is not making a remote call.
     * @return true if the {@link #configure(String)} method has been called with a non-null argument.
     */
    public static boolean isConfigured() {
        return apiKey != null;
    }

    /**
     * Convenience method for sending the user to the market page of the payment application.
     * @param context the current context
     */
    public static void promptToInstallTalnetec(Context context) {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW);
        goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        goToMarket.setData(Uri.parse("market://details?id=" + TALNETEC_PACKAGE));
        context.startActivity(goToMarket);
    }

    /**
     * Tells if the payment application is installed on this phone.
     * @param context the current context
     * @return true if the payment application is installed, false otherwise.
     */
    public static boolean isTalnetecAvailable(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;

        try {
            pm.getPackageInfo(TALNETEC_PACKAGE, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            //not installed
        }
        return installed;
    }

    /**
     * Handles the data received from the payment application.
     * @param requestCode the requestCode parameter in the onActivityResult method
     * @param data the data parameter in the onActivityResult method
     * @param listener the listener implementing the #TalnetecResponseListener which will be called if there is a match
     *                 with the request code or if there was no match with any requestCodes.
     */
    public static void handleIntent(int requestCode, Intent data, TalnetecResponseListener listener) {
        if (data != null) {
            switch (requestCode) {
                case SALES_HISTORY_REQUEST_CODE:     //sales history
                    handleSalesHistoryResult(data, listener);
                    break;
                case REFUND_REQUEST_CODE:     //refund
                    handleRefundResult(data, listener);
                    break;
                case PAYMENT_REQUEST_CODE:      //payment
                    handlePaymentResult(data, listener);
                    break;
                default:
                    listener.onNoTalnetecResponse(data);
                    break;
            }
        }
    }

    private static void handleSalesHistoryResult(Intent data, TalnetecResponseListener listener) {
        listener.onOpenSalesHistoryFinished();
    }

    private static void handleRefundResult(Intent data, TalnetecResponseListener listener) {
        if (data != null) {
            String statusString = data.getStringExtra(EXTRA_STATUS);
            if (statusString != null) {
                OpenTransactionDetailsCompletedStatus status = OpenTransactionDetailsCompletedStatus.valueOf(statusString);
                String orderId = data.getBundleExtra(EXTRA_ORIGINAL_REQUEST).getString(EXTRA_ORDER_ID);
                Map<String, String> transactionData = (Map<String, String>) data.getSerializableExtra(EXTRA_TRANSACTION_DATA);

                listener.onOpenTransactionDetailsFinished(orderId, transactionData, status);
            } else {
                listener.onOpenTransactionDetailsFinished(null, null, OpenTransactionDetailsCompletedStatus.CANCELLED);
            }
        } else {
            listener.onOpenTransactionDetailsFinished(null, null, OpenTransactionDetailsCompletedStatus.CANCELLED);
        }
    }

    private static void handlePaymentResult(Intent data, TalnetecResponseListener listener) {
        if (data != null) {
            String statusString = data.getStringExtra(EXTRA_STATUS);
            if (statusString != null) {
                PaymentCompletedStatus status = PaymentCompletedStatus.valueOf(statusString);
                Map<String, String> transactionData = (Map<String, String>) data.getSerializableExtra(EXTRA_TRANSACTION_DATA);

                Bundle originalRequest = data.getBundleExtra(EXTRA_ORIGINAL_REQUEST);
                String orderId = originalRequest.getString(EXTRA_ORDER_ID);
                int amount = originalRequest.getInt(EXTRA_AMOUNT);
                Currency currency = (Currency) originalRequest.getSerializable(EXTRA_CURRENCY);
                Bitmap image = originalRequest.getParcelable(EXTRA_IMAGE);
                String description = originalRequest.getString(EXTRA_DESCRIPTION);
                String email = originalRequest.getString(EXTRA_USER_EMAIL);


                //Reconstruct TransactionRequest
                TransactionRequestBuilder builder = new TransactionRequestBuilder(amount, currency);
                builder.setDescription(description).setEmail(email).setBitmap(image);
                TransactionRequest request = builder.createTransactionRequest();

                listener.onPaymentFinished(orderId, request, transactionData, status);
            } else {
                //Note here we return CANCELLED if we did not receive any status extra
                listener.onPaymentFinished(null, null, null, PaymentCompletedStatus.CANCELLED);
            }
        } else {
            listener.onPaymentFinished(null, null, null, PaymentCompletedStatus.CANCELLED);
        }

    }

    /**
     * Makes a payment request and if everything is ok receives the result of the payment in the
     * onActivityResult method of this activity.
     *
     * @param activity the current activity
     * @param orderId the orderId specific to this payment. This orderId can be used for refund requests
     * @param request the payment request
     */
    public static void initiatePayment(Activity activity, String orderId, TransactionRequest request) {
        Intent i = new Intent(ACTION_PAY);
        i.setPackage(TALNETEC_PACKAGE);
        Bundle transactionRequestData = new Bundle();
        transactionRequestData.putInt(EXTRA_AMOUNT, request.getAmount());
        transactionRequestData.putSerializable(EXTRA_CURRENCY, request.getCurrency());
        transactionRequestData.putParcelable(EXTRA_IMAGE, request.getImage());
        transactionRequestData.putString(EXTRA_DESCRIPTION, request.getDescription());
        transactionRequestData.putString(EXTRA_ORDER_ID, orderId);
        transactionRequestData.putInt(EXTRA_ORIENTATION, orientation.ordinal());
        transactionRequestData.putString(EXTRA_USER_EMAIL, request.getEmail());
        i.putExtras(transactionRequestData);

        startActivityOnUiThread(activity, i, PAYMENT_REQUEST_CODE);
    }

    /**
     * Generates the secret and adds it to intent with key "verification"
     * @param i the intent to be secured
     */
    private static void addSecret(Intent i) {
        Bundle data = i.getExtras();
        StringBuilder sb = new StringBuilder();

        //The fields and their order must match the side that verifies the secret.
        if (data != null) {
            if (data.containsKey(EXTRA_AMOUNT)) {
                sb.append(data.getInt(EXTRA_AMOUNT));
                sb.append(";");
            }

            if (data.containsKey(EXTRA_CURRENCY)) {
                sb.append(((Currency) data.getSerializable(EXTRA_CURRENCY)).toString());
                sb.append(";");
            }

            if (data.containsKey(EXTRA_DESCRIPTION)) {
                sb.append(data.getString(EXTRA_DESCRIPTION));
                sb.append(";");
            }

            if (data.containsKey(EXTRA_ORDER_ID)) {
                sb.append(data.getString(EXTRA_ORDER_ID));
                sb.append(";");
            }

            if (data.containsKey(EXTRA_USER_EMAIL)) {
                sb.append(data.getString(EXTRA_USER_EMAIL));
                sb.append(";");
            }
        }
        sb.append(i.getAction());
        String secret = Blowfish.encryptAndHex(sb.toString(), apiKey);
        i.putExtra(EXTRA_VERIFICATION, secret);
    }


    /**
     * Opens the sales history.
     *
     * @param activity the current activity
     */
    public static void openSalesHistory(Activity activity) {
        Intent i = new Intent(ACTION_SALES_HISTORY);
        i.setPackage(TALNETEC_PACKAGE);
        i.putExtra(EXTRA_ORIENTATION, orientation.ordinal());
        startActivityOnUiThread(activity, i, SALES_HISTORY_REQUEST_CODE);
    }

    private static void startActivityOnUiThread(final Activity activity, final Intent i, final int requestCode) {
        addSecret(i);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(i, requestCode);
            }
        });
    }

    /**
     * Opens the details of a transaction so the user can start a refund
     *
     * @param activity the current activity
     * @param orderId  the orderId of the payment that will be refunded
     * @param refundOnly passed on to the payment application as the refund-only flag
     */
    public static void openTransactionDetails(Activity activity, String orderId, boolean refundOnly) {
        Intent i = new Intent(ACTION_REFUND);
        i.setPackage(TALNETEC_PACKAGE);
        i.putExtra(EXTRA_ORDER_ID, orderId);
        i.putExtra(EXTRA_REFUND_ONLY, refundOnly);
        i.putExtra(EXTRA_ORIENTATION, orientation.ordinal());
        startActivityOnUiThread(activity, i, REFUND_REQUEST_CODE);
    }

    public enum Orientation {
        DEFAULT, PORTRAIT, LANDSCAPE
    }
}
