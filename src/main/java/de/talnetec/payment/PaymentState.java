/*
 * Outcome of a payment, as returned by PaymentResult.getState().
 */
package de.talnetec.payment;

public enum PaymentState {
    APPROVED, CANCELED, DECLINED
}
