package de.talnetec.payment;

/**
 * Subtype of TalnetecError for a backend that answered with an error status.
 */
public class ServerError extends TalnetecError {

    public ServerError(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
