package com.adyen.library.exceptions;

/**
 * The PSP answered HTTP 401. The message is the text the refund and reversal tasks compare with.
 */
public class NotAuthorizedException extends Exception {

    public NotAuthorizedException() {
        super("HTTP Status 401");
    }
}
