/*
 * Runs one payment round trip by hand. It sets up an activity, configures the client API with the
 * apiKey property, and starts a payment for the amount property. It then plays the payment
 * application's part: it builds a reply Intent with the status property and passes it to
 * handleIntent. The listener prints whichever callback fires. Nothing is asserted; the output is
 * meant to be read.
 */
package com.talnetec.payment.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

/**
 * Example of the client API (mvn test -Dtest=TalnetecApiExample -Damount=1250 -Dstatus=SUCCESS): an activity asks
 * the payment application for a payment and hands the answer to handleIntent. The payment application is another
 * program; here the example answers its Intent with the given status.
 */
@RunWith(RobolectricTestRunner.class)
public class TalnetecApiExample {

    @Test
    public void pay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Falls back to a placeholder key when no -DapiKey is given.
        TalnetecApi.configure(System.getProperty("apiKey", "example-api-key"));
        // Integer.getInteger reads -Damount as an int and gives 1250 when the property is absent
        // or not a number.
        TransactionRequest request = new TransactionRequestBuilder(Integer.getInteger("amount", 1250),
                Currency.getInstance("EUR")).setDescription("Example").createTransactionRequest();
        // A timestamp suffix gives each run its own order id.
        TalnetecApi.initiatePayment(activity, "order-" + System.currentTimeMillis(), request);

        // The shadow records the started Intent instead of launching anything. Its requestCode is
        // what later tells handleIntent which callback to use.
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("Payment app asked: " + sent.intent.getAction() + " " + sent.intent.getExtras());
        HashMap<String, String> receipt = new HashMap<>();
        receipt.put("amount", String.valueOf(request.getAmount()));
        // The reply echoes the sent extras as the original request, from which handleIntent
        // rebuilds the order id and request passed to onPaymentFinished.
        Intent answer = new Intent().putExtra(TalnetecApi.EXTRA_STATUS, System.getProperty("status", "SUCCESS"))
                .putExtra(TalnetecApi.EXTRA_TRANSACTION_DATA, receipt)
                .putExtra(TalnetecApi.EXTRA_ORIGINAL_REQUEST, sent.intent.getExtras());

        // Only the callback that matches the request code runs. For the payment code that is
        // onPaymentFinished, so the other three only print when codes differ.
        TalnetecApi.handleIntent(sent.requestCode, answer, new TalnetecResponseListener() {
            @Override
            public void onNoTalnetecResponse(Intent data) {
                System.out.println("No answer of the payment app");
            }

            @Override
            public void onOpenSalesHistoryFinished() {
                System.out.println("Sales history closed");
            }

            @Override
            public void onOpenTransactionDetailsFinished(String orderId, Map<String, String> receipt,
                                                         OpenTransactionDetailsCompletedStatus status) {
                System.out.println("Transaction details of " + orderId + ": " + status);
            }

            @Override
            public void onPaymentFinished(String orderId, TransactionRequest request, Map<String, String> receipt,
                                          PaymentCompletedStatus status) {
                System.out.println("Payment " + orderId + " of " + request.getAmount() + " " + request.getCurrency()
                        + ": " + status + " " + receipt);
            }
        });
    }
}
