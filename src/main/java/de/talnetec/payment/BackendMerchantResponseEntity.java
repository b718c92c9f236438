/*
 * Gson-mapped merchant response: a merchant identifier plus a tree of payment options, each with
 * handlers, each listing PSP credential entries. getAdyenPspData walks that tree in list order and
 * returns the first entry named ADYEN under an option of type CARD, or null when none matches.
 */
package de.talnetec.payment;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

final class BackendMerchantResponseEntity {

    @SerializedName("id_marketplace_merchant")
    private String merchantId;

    @SerializedName("payment_options")
    private List<PaymentOption> paymentOptions = Collections.emptyList();

    /**
     * The no-argument constructor lets Gson create the object with the empty-list defaults in
     * place.
     */
    @SuppressWarnings("UnusedDeclaration")
    public BackendMerchantResponseEntity() {
    }

    public String getMerchantId() {
        return merchantId;
    }

    /**
     * Both the option type and the PSP name must match exactly, including case.
     */
    public PaymentOptionPspData getAdyenPspData() {
        for (final PaymentOption paymentOption : paymentOptions) {
            if ("CARD".equals(paymentOption.type)) {
                for (final PaymentOptionHandler paymentOptionHandler : paymentOption.handlers) {
                    for (final PaymentOptionPspData pspData : paymentOptionHandler.pspData) {
                        if ("ADYEN".equals(pspData.pspName)) {
                            return pspData;
                        }
                    }
                }
            }
        }
        return null;
    }

    public final static class PaymentOptionPspData {

        private String merchantCode;
        private String username;
        private String password;

        @SerializedName("psp")
        private String pspName;

        public String getMerchantCode() {
            return merchantCode;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public String getPspName() {
            return pspName;
        }
    }

    private static final class PaymentOptionHandler {

        @SerializedName("psps")
        List<PaymentOptionPspData> pspData = Collections.emptyList();

    }

    private static final class PaymentOption {

        private String type;

        private List<PaymentOptionHandler> handlers = Collections.emptyList();

    }
}
