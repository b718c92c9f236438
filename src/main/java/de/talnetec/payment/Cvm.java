package de.talnetec.payment;

public enum Cvm {
    /**
     * No CVM required.
     */
    NONE,
    /**
     * Signature required.
     */
    SIGNATURE,
    /**
     * PIN entry required.
     */
    PIN,
    PIN_AND_SIGNATURE;

    /**
     * Never returns, so a caller can write "throw cvm.throwIfUnknown()" in a switch default.
     */
    AssertionError throwIfUnknown() {
        throw new AssertionError("Don't know how to handle " + name());
    }
}
