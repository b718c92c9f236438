/*
 * Empty checked exception, so callers must handle it or declare it.
 */
package com.adyen.library.exceptions;

public class AppNotRegisteredException extends Exception {
}
