/*
 * Gives the status, details of the device and app, and a message; AppRegistrationTask builds the
 * AppInfo even on errors.
 */
package com.adyen.library;

/**
 * Result of registerApp.
 */
public interface RegistrationCompleteListener {

    enum CompletedStatus {
        OK, ERROR, ERROR_NONETWORK, ERROR_NOROUTE, ERROR_BADCREDENTIALS
    }

    void onRegistrationComplete(CompletedStatus status, AppInfo appInfo, String message);
}
