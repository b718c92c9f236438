/*
 * Carries nothing beyond its type; getMessage and getCause both return null.
 */
package com.adyen.library.exceptions;

public class DeviceAlreadyAddedException extends Exception {
}
