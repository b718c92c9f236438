/*
 * Carries no message or data, and because it extends Exception, callers must catch or declare it.
 */
package com.adyen.library.exceptions;

public class AlreadyProcessingTransactionException extends Exception {
}
