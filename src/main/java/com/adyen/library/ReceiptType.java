package com.adyen.library;

/**
 * Which receipt of a tender, stored by name.
 */
public enum ReceiptType {
    MerchantReceipt, CardHolderReceipt
}
