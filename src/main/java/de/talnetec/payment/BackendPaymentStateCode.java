/*
 * Backend payment state codes, each holding its own name as its string value; throwIfUnknown never
 * returns and always throws an AssertionError naming the constant.
 */
package de.talnetec.payment;

enum BackendPaymentStateCode {
    CP("CP"),
    DC("DC");

    private final String stringValue;

    BackendPaymentStateCode(final String value) {
        this.stringValue = value;
    }

    public String getStringValue() {
        return stringValue;
    }

    public AssertionError throwIfUnknown() {
        throw new AssertionError("Don't know how to handle " + name());
    }
}
