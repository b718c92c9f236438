/*
 * Credit or debit card type; throwIfUnknown always throws an AssertionError.
 */
package de.talnetec.payment;

enum CardType {
    CREDIT,
    DEBIT;

    public AssertionError throwIfUnknown() {
        throw new AssertionError("Don't know how to handle " + name());
    }
}
