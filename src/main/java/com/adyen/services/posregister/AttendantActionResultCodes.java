package com.adyen.services.posregister;

/**
 * The attendant's answer, e.g. to a signature check, sent by name.
 */
public enum AttendantActionResultCodes {
    Approved,
    Declined
}
