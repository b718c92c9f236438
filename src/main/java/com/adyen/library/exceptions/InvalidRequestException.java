/*
 * No message or cause is set, so its type is the only information it gives.
 */
package com.adyen.library.exceptions;

public class InvalidRequestException extends Exception {
}
