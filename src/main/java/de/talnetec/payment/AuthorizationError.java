package de.talnetec.payment;

/**
 * Public so code outside this package can create and catch it. Every constructor only delegates to
 * TalnetecError.
 */
@SuppressWarnings("unused")
public class AuthorizationError extends TalnetecError {

    /**
     * Creates new AuthorizationError
     */
    public AuthorizationError() {
    }

    /**
     * Creates new AuthorizationError
     * @param message Error message
     */
    public AuthorizationError(final String message) {
        super(message);
    }

    /**
     * Creates new AuthorizationError
     * @param message Error message
     * @param cause Cause of the error
     */
    public AuthorizationError(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates new AuthorizationError
     * @param cause Cause of the error
     */
    public AuthorizationError(final Throwable cause) {
        super(cause);
    }

}
