package com.adyen.library.callbacks;

/**
 * Common type of the answers the app's callback listeners return to the library.
 */
public abstract class GenericCallbackResponse {
}
