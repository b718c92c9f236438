package de.talnetec.payment;

/**
 * Subtype of TalnetecError, so callers can tell configuration failures apart by type.
 */
public class ConfigurationError extends TalnetecError {

    public ConfigurationError() {
    }

    public ConfigurationError(String detailMessage) {
        super(detailMessage);
    }

    public ConfigurationError(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ConfigurationError(Throwable throwable) {
        super(throwable);
    }

}
