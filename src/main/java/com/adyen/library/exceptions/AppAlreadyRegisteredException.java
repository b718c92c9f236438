/*
 * No message and no cause; catch it by type, since getMessage gives null.
 */
package com.adyen.library.exceptions;

public class AppAlreadyRegisteredException extends Exception {
}
