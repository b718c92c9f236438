/*
 * Final outcomes a built card transaction can have; throwIfUnknown always throws an AssertionError
 * naming the constant.
 */
package de.talnetec.payment;

enum AdyenTransactionState {
    APPROVED,
    CANCELLED,
    CANCELLED_BY_SIGN_TIMEOUT,
    DECLINED,
    ERROR;

    public AssertionError throwIfUnknown() {
        throw new AssertionError("Don't know how to handle " + name());
    }
}
