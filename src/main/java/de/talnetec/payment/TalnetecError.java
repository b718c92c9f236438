/*
 * Unchecked exception for this library's errors, with the four standard constructor forms that
 * pass a message and cause on to RuntimeException.
 */
package de.talnetec.payment;

public class TalnetecError extends RuntimeException {
    public TalnetecError() {
        super();
    }

    public TalnetecError(String detailMessage) {
        super(detailMessage);
    }

    public TalnetecError(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public TalnetecError(Throwable throwable) {
        super(throwable);
    }
}
