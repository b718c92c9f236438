/*
 * Wraps a failure in key parsing or encryption and keeps the original cause.
 */
package com.adyen.library.clientencryption;

public class EncrypterException extends Exception {

    public EncrypterException(String message, Throwable cause) {
        super(message, cause);
    }
}
