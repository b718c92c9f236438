/*
 * Checked exception with no fields; it signals its case by its type alone.
 */
package com.adyen.library.exceptions;

public class AlreadyRegisteringAppException extends Exception {
}
