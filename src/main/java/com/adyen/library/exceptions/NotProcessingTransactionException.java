/*
 * Carries nothing beyond its type, and callers must catch or declare it.
 */
package com.adyen.library.exceptions;

public class NotProcessingTransactionException extends Exception {
}
