/*
 * Empty subclass of Exception; because it is checked, callers must handle it.
 */
package com.adyen.library.exceptions;

public class InvalidReceiptTypeException extends Exception {
}
