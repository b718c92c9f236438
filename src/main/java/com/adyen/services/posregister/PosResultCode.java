package com.adyen.services.posregister;

import org.adyen.mvesoap.annotations.SoapEnumVersion;
import org.adyen.mvesoap.annotations.SoapEnumVersions;

/**
 * Each entry pairs a constant added in SOAP version 9 with the older constant named in
 * beforeAdded, for use with earlier versions. SHOPPER_CANCELLED pairs with CANCELLED, and the
 * three PIN codes pair with DECLINED.
 */
@SoapEnumVersions(values = {
        @SoapEnumVersion(addedInVersion = 9, beforeAdded = "CANCELLED", in = "SHOPPER_CANCELLED"),
        @SoapEnumVersion(addedInVersion = 9, beforeAdded = "DECLINED", in = "INVALID_PIN"),
        @SoapEnumVersion(addedInVersion = 9, beforeAdded = "DECLINED", in = "PIN_TRIES_EXCEEDED"),
        @SoapEnumVersion(addedInVersion = 9, beforeAdded = "DECLINED", in = "PIN_VALIDATION_NOT_POSSIBLE") })
public enum PosResultCode {
    /**
     * Used when a result code cannot be identified.
     */
    UNKNOWN,
    APPROVED,
    DECLINED,
    REFERRAL,
    ERROR,
    BLOCK_CARD,
    CARD_EXPIRED,
    INVALID_AMOUNT,
    INVALID_CARD,
    ISSUER_UNAVAILABLE,
    NOT_SUPPORTED,
    NOT_ENOUGH_BALANCE,
    PENDING,
    CANCELLED,
    TERMINAL_IN_USE,
    RECEIPT_NOT_PRINTED,
    TERMINAL_UNAVAILABLE,
    INVALID_MERCHANT,
    UNFINISHED_TENDER,
    TERMINAL_NOT_CONFIGURED,
    SHOPPER_CANCELLED,
    INVALID_PIN,
    PIN_TRIES_EXCEEDED,
    PIN_VALIDATION_NOT_POSSIBLE;

    /**
     * Converts the genericResponseCode of the payment service to a PosResultCode.
     * 
     * @param genericResponseCode
     *            the generic credit card response code returned from the payment service.
     * @return the enumerated POS result code, or {@link #UNKNOWN} if it cannot be identified.
     */
    public static PosResultCode convertGenericResponseCode(String genericResponseCode) {

        // The match is exact and case-sensitive on the constant name. For example, "APPROVED"
        // gives APPROVED and "approved" gives UNKNOWN. Null, empty or unmatched input also returns
        // UNKNOWN.
        PosResultCode result = UNKNOWN;
        // A linear scan over every constant on each call, returning the first name match.
        for (PosResultCode v : values()) {
            if (v.name().equals(genericResponseCode))
                return v;
        }

        return result;
    }

}
