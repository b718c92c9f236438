/*
 * Bean for the recurring contract of a payment, held by PaymentRequest.
 */
package com.adyen.services.payment;

/**
 * Recurring contract of a payment.
 */
public class Recurring {

    private String contract;

    private String recurringDetailName;

    public String getContract() {
        return contract;
    }

    public void setContract(String contract) {
        this.contract = contract;
    }

    public String getRecurringDetailName() {
        return recurringDetailName;
    }

    public void setRecurringDetailName(String recurringDetailName) {
        this.recurringDetailName = recurringDetailName;
    }

    /**
     * With nothing set this gives "Recurring[contract=null, recurringDetailName=null]", the text
     * PaymentRequest.toString embeds.
     */
    @Override
    public String toString() {
        return "Recurring[contract=" + contract + ", recurringDetailName=" + recurringDetailName + "]";
    }
}
