package com.adyen.services.posregister;

/**
 * Result of an updateTender.
 */
public enum UpdateResultCodes {
    UpdateAccepted,
    UpdateFailed
}
