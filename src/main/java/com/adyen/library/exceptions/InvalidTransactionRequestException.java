/*
 * Checked exception that can carry a message about the bad request; without one, getMessage
 * returns null.
 */
package com.adyen.library.exceptions;

public class InvalidTransactionRequestException extends Exception {

    public InvalidTransactionRequestException() {
    }

    public InvalidTransactionRequestException(String message) {
        super(message);
    }
}
