/*
 * Checked exception with no message or fields; it is recognised only by its type.
 */
package com.adyen.library.exceptions;

public class NoDefaultDeviceException extends Exception {
}
