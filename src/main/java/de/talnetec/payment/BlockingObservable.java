package de.talnetec.payment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Turns a callback-style run into a blocking call that returns the result or throws the error.
 */
abstract class BlockingObservable<T> {
    /**
     * Called by {@link #subscribe()} with a new {@link Subscriber} that receives the result
     *
     * @param subscriber new subscriber that wants to subscribe to the value updates of this {@link BlockingObservable} instance
     */
    public abstract void run(Subscriber<T> subscriber);

    /**
     * Synchronously block caller thread forever, waiting for result to be available
     *
     * @return result object
     * @throws java.lang.RuntimeException when emitter returns error. When Throwable happens - it will be wrapped into the RuntimeException instance
     */
    public final T subscribe() {
        return subscribe(null);
    }

    /**
     * Synchronously block caller thread for specified amount of time, waiting for result to come or the timeout to expire
     *
     * @param duration time to wait for result
     * @param timeUnit time units to be used for the time duration param
     * @return result object
     * @throws java.lang.RuntimeException when emitter returns error. When Throwable happens - it will be wrapped into the RuntimeException instance
     */
    public final T subscribe(long duration, TimeUnit timeUnit) {
        return subscribe(timeUnit.toNanos(duration));
    }

    /**
     * A null duration means wait with no limit.
     */
    private T subscribe(final Long nanoSeconds) {
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        final SyncResultHolder<T> resultHolder = new SyncResultHolder<>();

        Subscriber<T> subscriber = new Subscriber<T>() {
            @Override
            public void onComplete(T result) {
                // Only the first completion or error is kept; later callbacks are ignored.
                if(countDownLatch.getCount() > 0) {
                    resultHolder.setSuccess(result);
                    countDownLatch.countDown();
                }
            }

            @Override
            public void onError(Throwable error) {
                if(countDownLatch.getCount() > 0) {
                    resultHolder.setError(error);
                    countDownLatch.countDown();
                }
            }
        };

        // run is called before waiting, so an emitter that calls back inside run has already
        // counted down, and the wait returns at once.
        run(subscriber);
        try {

            if(nanoSeconds != null) {
                boolean withoutTimeout = countDownLatch.await(nanoSeconds, TimeUnit.NANOSECONDS);
                if (!withoutTimeout) {
                    // A timeout is reported through the same error path as an emitter failure.
                    resultHolder.setError(new RuntimeException("Failed because of timeout (" + TimeUnit.NANOSECONDS.toMillis(nanoSeconds)));
                }
            } else {
                countDownLatch.await();
            }

        } catch (InterruptedException e) {
            throw new RuntimeException("CountDownLatch interrupted", e);
        }
        Throwable error = resultHolder.getError();

        // A RuntimeException is rethrown as is, and any other throwable is wrapped. A null success
        // is returned as null.
        if (error != null) {
            if (error instanceof RuntimeException) {
                throw (RuntimeException) error;
            } else {
                throw new RuntimeException(error);
            }
        }

        return resultHolder.getSuccess();
    }

    private static class SyncResultHolder<T> {
        private Throwable error;
        private T success;

        public T getSuccess() {
            return success;
        }

        public void setSuccess(T success) {
            this.success = success;
        }

        public Throwable getError() {
            return error;
        }

        public void setError(Throwable error) {
            this.error = error;
        }
    }

}
