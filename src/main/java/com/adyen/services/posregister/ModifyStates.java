package com.adyen.services.posregister;

/**
 * What an updateTender asks the device to do, sent by name.
 */
public enum ModifyStates {
    Cancel,
    ReceiptPrinted,
    AdjustAmount,
    JustProcess,
    SignatureVerified
}
