/*
 * Empty checked exception; getMessage returns null because no constructor sets a message.
 */
package com.adyen.library.exceptions;

public class NotAddingDeviceException extends Exception {
}
