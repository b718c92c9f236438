/*
 * Payment type codes whose string value, the same as the constant name,
 * BackendPaymentRegisterBuilder sends as the type parameter; throwIfUnknown always throws an
 * AssertionError.
 */
package de.talnetec.payment;

enum BackendPaymentTypeCode {
    CC("CC"),
    DD("DD"),
    UN("UN");

    private final String stringValue;

    BackendPaymentTypeCode(final String value) {
        this.stringValue = value;
    }

    public String getStringValue() {
        return stringValue;
    }

    public AssertionError throwIfUnknown() {
        throw new AssertionError("Don't know how to handle " + name());
    }
}
