package de.talnetec.payment;

public enum PosEntryMode {

    /**
     * Card was inserted into the terminal
     */
    ICC,

    /**
     * Card was swiped
     */
    MAGNETIC_READER,

    /**
     * Merchant entered card number into the terminal
     */
    MANUAL;

    /**
     * It always throws. The AssertionError return type lets a switch default write "throw
     * mode.throwIfUnknown()" so the compiler treats that branch as ending.
     */
    AssertionError throwIfUnknown() {
        throw new AssertionError("Don't know how to handle " + name());
    }
}
