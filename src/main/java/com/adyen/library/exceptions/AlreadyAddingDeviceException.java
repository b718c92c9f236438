/*
 * Checked exception with no message or cause; callers can tell it apart only by its type.
 */
package com.adyen.library.exceptions;

public class AlreadyAddingDeviceException extends Exception {
}
