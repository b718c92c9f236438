package de.talnetec.payment;

/**
 * Receives the one result, or the error, of a {@link BlockingObservable} run.
 */
interface Subscriber<T> {
    void onComplete(T result);

    void onError(Throwable error);
}
