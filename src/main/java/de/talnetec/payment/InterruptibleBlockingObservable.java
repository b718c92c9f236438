/*
 * Wraps another BlockingObservable so that a run in progress can be ended from outside. run
 * records the subscriber before delegating, and interrupt then sends an error to that subscriber
 * and sets a flag that isInterrupted reports.
 */
package de.talnetec.payment;

class InterruptibleBlockingObservable<T> extends BlockingObservable<T> {

    public static <ReturnType> InterruptibleBlockingObservable<ReturnType> from(BlockingObservable<ReturnType> observable) {
        return new InterruptibleBlockingObservable<ReturnType>(observable);
    }

    private final BlockingObservable<T> observable;

    private volatile Subscriber<T> childSubscriber;

    private boolean isInterrupted;

    InterruptibleBlockingObservable(BlockingObservable<T> observable) {
        this.observable = observable;
    }

    @Override
    public final void run(Subscriber<T> subscriber) {
        this.childSubscriber = subscriber;
        observable.run(subscriber);
    }

    /**
     * Must follow run; before run has recorded a subscriber, this throws AssertionError. The
     * volatile field lets another thread see the subscriber.
     */
    public final synchronized void interrupt(Throwable error) {
        if (childSubscriber == null) {
            throw new AssertionError("Cannot interrupt before subscribing to observable");
        }
        childSubscriber.onError(error);
        isInterrupted = true;
    }

    public final synchronized boolean isInterrupted() {
        return isInterrupted;
    }
}
