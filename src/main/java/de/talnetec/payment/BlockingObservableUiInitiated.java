/*
 * Wraps another BlockingObservable so that its run executes on the Android main thread, posted
 * through a Handler bound to the main looper. A blocking subscribe called on the main thread would
 * wait for a task that cannot run until it returns.
 */
package de.talnetec.payment;

import android.os.Handler;
import android.os.Looper;

final class BlockingObservableUiInitiated<T> extends BlockingObservable<T> {
    private final BlockingObservable<T> blockingObservable;
    private final Handler handler;

    public static <ResultType> BlockingObservableUiInitiated<ResultType> from(BlockingObservable<ResultType> observable) {
        return new BlockingObservableUiInitiated<>(observable);
    }

    private BlockingObservableUiInitiated(BlockingObservable<T> blockingObservable) {
        this.blockingObservable = blockingObservable;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run(final Subscriber<T> subscriber) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                blockingObservable.run(subscriber);
            }
        });
    }

}
