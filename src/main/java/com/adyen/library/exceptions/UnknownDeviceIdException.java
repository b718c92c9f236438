/*
 * Checked exception with no message; callers recognise it by its type alone.
 */
package com.adyen.library.exceptions;

public class UnknownDeviceIdException extends Exception {
}
