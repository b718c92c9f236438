/*
 * Gson target for the backend's reply to a transaction registration, exposing the transaction id
 * and the id of the first payment as the sale payment.
 */
package de.talnetec.payment;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

class BackendRegisteredTransaction {
    @SerializedName("payments")
    private List<PaymentEntity> payments = new ArrayList<>();

    @SerializedName("transaction_stub")
    private String transactionId;

    /**
     * The first entry in the list is taken as the sale payment; an empty list throws
     * IllegalStateException.
     */
    public String getSalePaymentId() {
        if (payments.isEmpty()) {
            throw new IllegalStateException("Can not extract sale payment from the backend response. Payments list is empty");
        }

        PaymentEntity salePayment = payments.get(0);
        return salePayment.getId();
    }

    public String getTransactionId() {
        return transactionId;
    }

    private static class PaymentEntity {
        @SerializedName("payment_stub")
        private String id;

        public String getId() {
            return id;
        }
    }
}
