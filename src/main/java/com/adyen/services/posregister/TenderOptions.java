package com.adyen.services.posregister;

/**
 * Options of a tender, sent by name in createTender.
 */
public enum TenderOptions {
    /**
     * Ends a tender still open on the device before this one starts.
     */
    ResetCurrentTender,
    /**
     * The attendant (this app) answers signature checks and similar questions.
     */
    AttendantActionHandler,
    KeyedEntry,
    AskGratuity,
    BypassPin,
    GetAdditionalData,
    /**
     * The app prints the receipts and confirms printing.
     */
    ReceiptHandler
}
