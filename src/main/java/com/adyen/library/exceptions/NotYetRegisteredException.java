/*
 * LibraryReal.getLib().getAppName() can throw it; AppRegistrationTask then leaves the app name out
 * of AppInfo.
 */
package com.adyen.library.exceptions;

public class NotYetRegisteredException extends Exception {
}
