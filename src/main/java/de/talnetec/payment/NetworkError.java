package de.talnetec.payment;

/**
 * Subtype of TalnetecError for a backend or terminal service that could not be reached.
 */
public class NetworkError extends TalnetecError {

    public NetworkError(String detailMessage) {
        super(detailMessage);
    }

    public NetworkError(Throwable throwable) {
        super(throwable);
    }
}
