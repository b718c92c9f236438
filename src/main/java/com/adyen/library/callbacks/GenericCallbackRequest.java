package com.adyen.library.callbacks;

/**
 * Common type of the requests the library passes to the app's callback listeners.
 */
public abstract class GenericCallbackRequest {
}
