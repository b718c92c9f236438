package com.adyen.library;

/**
 * Processing state of a stored payment, stored by name.
 */
public enum ProcessingState {
    InProgress, Processed, Reversed
}
