/*
 * Copies a MotoTransactionRequest into an amount, references, an optional recurring contract and a
 * card, and keeps them for the authorise call. After creation, only the PSP reference can change,
 * through its setter. A null request gives an object whose fields are all null.
 */
package com.adyen.adyenpos.transactionapi;

import com.adyen.library.MotoTransactionRequest;
import com.adyen.services.common.Amount;
import com.adyen.services.payment.Card;
import com.adyen.services.payment.Recurring;
import com.adyen.util.Text;

import java.util.Map;

/**
 * The parameters of one MOTO (mail/telephone order) payment, sent to the PSP's authorise, and the
 * PSP reference it returns.
 */
public class MotoTransactionData {

    /**
     * Built from the request's value and currency code. For example, value 1000 with "EUR" becomes
     * Amount(1000, "EUR").
     */
    private Amount amount;
    private String reference;
    private String shopperReference;
    private String shopperEmail;
    /**
     * Null unless the request named a recurring contract.
     */
    private Recurring recurring;
    private Card card;
    private Map<String, String> additionalData;
    /**
     * createMotoPaymentData never fills this; it stays null until setPspReference is called.
     */
    private String pspReference;

    /**
     * The request's description becomes the payment reference. A Recurring object is attached
     * only when a contract is given.
     */
    public static MotoTransactionData createMotoPaymentData(MotoTransactionRequest request) {
        MotoTransactionData data = new MotoTransactionData();
        if (request != null) {
            data.amount = new Amount(request.getValue(), request.getCurrencyCode());
            data.reference = request.getDescription();
            data.shopperReference = request.getShopperReference();
            data.shopperEmail = request.getShopperEmail();
            if (!Text.isEmptyOrNull(request.getRecurringContract())) {
                Recurring recurring = new Recurring();
                recurring.setContract(request.getRecurringContract());
                // The detail name is set to an empty string rather than left null, so the
                // Recurring carries both fields.
                recurring.setRecurringDetailName("");
                data.recurring = recurring;
            }
            // A Card is built whenever the request is present, even if its card fields are null or
            // empty; no field is checked here.
            Card card = new Card();
            card.setNumber(request.getCardNumber());
            card.setHolderName(request.getCardHolderName());
            card.setCvc(request.getCvc());
            card.setExpiryMonth(request.getExpiryMonth());
            card.setExpiryYear(request.getExpiryYear());
            data.card = card;
        }
        return data;
    }

    public Amount getAmount() {
        return amount;
    }

    public String getReference() {
        return reference;
    }

    public String getShopperReference() {
        return shopperReference;
    }

    public String getShopperEmail() {
        return shopperEmail;
    }

    public Recurring getRecurring() {
        return recurring;
    }

    public Card getCard() {
        return card;
    }

    public Map<String, String> getAdditionalData() {
        return additionalData;
    }

    public String getPspReference() {
        return pspReference;
    }

    public void setPspReference(String pspReference) {
        this.pspReference = pspReference;
    }

    /**
     * Leaves out the card data.
     */
    @Override
    public String toString() {
        // additionalData is left out of the text as well as the card.
        return "MotoTransactionData[amount=" + amount + ", reference=" + reference + ", shopperReference="
                + shopperReference + ", shopperEmail=" + shopperEmail + ", recurring=" + recurring
                + ", pspReference=" + pspReference + "]";
    }
}
