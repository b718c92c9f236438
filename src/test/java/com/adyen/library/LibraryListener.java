/*
 * Test listener for the library's PSP-side callbacks. Every callback becomes one line in lines,
 * and is also printed when print is set. Callbacks that end a job also queue an array of their
 * arguments, which next() hands out one at a time in arrival order while pumping the main looper.
 * A test starts a job with this listener and calls next() once for each job it waits for.
 */
package com.adyen.library;

import com.adyen.services.posregister.TenderStates;

import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Listens to the terminal library's PSP-side jobs (registration, transaction, refund, PSP sync): keeps every callback
 * as a line, prints it when asked, and hands out the completions in order. TerminalListener adds the terminal side.
 */
public class LibraryListener implements RegistrationCompleteListener, TransactionListener, RefundCompleteListener,
        PspSyncListener {

    /**
     * A concurrent list, so callbacks on any thread can add to it while next() reads it for its
     * failure message.
     */
    public final List<String> lines = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Object[]> completions = new LinkedBlockingQueue<>();
    private final boolean print;

    public LibraryListener(boolean print) {
        this.print = print;
    }

    /**
     * Runs the main looper (where the library's AsyncTasks deliver) until the next completion arrives:
     * {status, message} or, for a transaction, {status, message, code, additionalData}.
     */
    public Object[] next() throws InterruptedException {
        // The 60 s limit keeps a job that never completes from hanging the test; the failure
        // message lists the callbacks received so far.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // Robolectric runs main-looper work only when the looper is idled, so without this
            // call the library's results posted there would never arrive.
            ShadowLooper.idleMainLooper();
            // The 20 ms poll lets the loop return to idling the looper between checks.
            Object[] completion = completions.poll(20, TimeUnit.MILLISECONDS);
            if (completion != null) {
                return completion;
            }
        }
        throw new AssertionError("no completion within 60 s; callbacks so far: " + lines);
    }

    protected void add(String line, Object... completion) {
        lines.add(line);
        if (print) {
            System.out.println(line);
        }
        // Progress and state callbacks pass no completion, so they are recorded as lines but never
        // end next().
        if (completion.length > 0) {
            completions.add(completion);
        }
    }

    @Override
    public void onRegistrationComplete(RegistrationCompleteListener.CompletedStatus status, AppInfo appInfo,
                                       String message) {
        add("onRegistrationComplete " + status + " \"" + message + "\"", status, message);
    }

    @Override
    public void onProgress(TransactionListener.ProcessStatus status, String message) {
        add("onProgress " + status + " \"" + message + "\"");
    }

    @Override
    public void onStateChanged(TenderStates state, String message, Map<String, String> additionalData) {
        add("onStateChanged " + state + " \"" + message + "\" " + additionalData);
    }

    @Override
    public void onTransactionComplete(TransactionListener.CompletedStatus status, String message, Integer code,
                                      Map<String, String> additionalData) {
        // For transactions the code sits at index 2 and additionalData at index 3.
        add("onTransactionComplete " + status + " \"" + message + "\" " + code + " " + additionalData,
                status, message, code, additionalData);
    }

    @Override
    public void onRefundComplete(RefundCompleteListener.CompletedStatus status, String message) {
        add("onRefundComplete " + status + " \"" + message + "\"", status, message);
    }

    @Override
    public void onProgress(PspSyncListener.ProcessStatus status, String message) {
        add("onProgress " + status + " \"" + message + "\"");
    }

    @Override
    public void onPspSyncComplete(PspSyncListener.CompletedStatus status, String message) {
        add("onPspSyncComplete " + status + " \"" + message + "\"", status, message);
    }

    @Override
    public void onCancelled() {
        // Cancellation completes with a String, not a status enum, at index 0.
        add("onCancelled", "cancelled", "");
    }
}
