/*
 * Reads messages from the Bluetooth input stream on its own thread and passes each one to the
 * MessageHandler. While no data is available it polls every 10 ms and counts idle time. Once 5000
 * ms of idle polling have passed, or once the first message has arrived, it stops polling and
 * blocks in the parser instead. Leaving the loop for any reason reports the thread's death to the
 * handler, which may close the connection, and then stops this thread's stream.
 */
package com.adyen.transport;

import android.os.SystemClock;

import com.adyen.library.AdyenBuildConfig;
import com.adyen.library.real.BtConnection;
import com.adyen.transport.message.AbstractMessage;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

public class MessageReceiverThread implements Runnable {
    private static final String tag =
        "adyen-lib-" + MessageReceiverThread.class.getSimpleName();
    /**
     * Poll interval in milliseconds; the idle checks below depend on it dividing 1000 and 5000
     * exactly.
     */
    private static int SLEEP_WHEN_NO_DATA = 10;
    private boolean running;
    private boolean stopInProgress;
    private MessageHandler handler;
    private volatile InputStream in;
    private Thread thread;

    /**
     * Milliseconds counted in 10 ms polling steps; reset to 0 after each parse.
     */
    long idleDataRead = 0;
    private volatile long lastDataRead = SystemClock.uptimeMillis();

    protected MessageReceiverThread(MessageHandler handler, InputStream in) {
        this.handler = handler;
        this.in = in;
    }

    protected void start() {
        running = true;
        this.thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        // Guards against running twice: run calls stop after the handler's close may already have
        // called it.
        if (!stopInProgress) {
            stopInProgress = true;

            running = false;
            if (this.thread != null && this.thread.isAlive()) {
                this.thread.interrupt();
            }
            // The interrupt only wakes the polling sleep; the stream is closed as well because the
            // parser reads from it directly.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
                in = null;
            }
        }
    }

    @Override
    public void run() {
        try {
            boolean checkDataAvailable = true;
            while (running && BtConnection.isOn()) {
                if (checkDataAvailable) {
                    InputStream polled = in;
                    if (polled == null || polled.available() <= 0) {
                        // With 10 ms steps the counter lands exactly on 1000, 2000 and so on, so
                        // this debug branch runs once per idle second.
                        if (idleDataRead != 0 && idleDataRead % 1000 == 0 && AdyenBuildConfig.DEBUG) {
                            String msg = String.format("Bluetooth: nothing to read in %s seconds",
                                (idleDataRead / 1000));
                        }
                        // At 5000 ms, that is 500 empty polls, polling stops and the next
                        // iteration goes straight to parse, which then waits on the stream.
                        if (idleDataRead != 0 && idleDataRead % 5000 == 0) {
                            checkDataAvailable = false;
                            if (AdyenBuildConfig.DEBUG) {
                                String msg = "Bluetooth is on but nothing to read. Connection Could be dead ";
                            }
                        }
                        idleDataRead += SLEEP_WHEN_NO_DATA;
                        try {
                            Thread.sleep(SLEEP_WHEN_NO_DATA);
                        } catch (InterruptedException ignored) {
                        }
                        continue;
                    }
                }
                InputStream stream = in;
                if (!stopInProgress && stream != null) {
                    AbstractMessage msg = AbstractMessage.parse(stream);
                    if (msg != null) {
                        // After the first non-null message the flag is never set back, so every
                        // later iteration parses directly without polling.
                        checkDataAvailable = false;
                    }
                    handler.handleRemoteIncomingMessage(msg);
                    // Reset even when the parse returned null, so the idle clock restarts after
                    // every parse attempt.
                    idleDataRead = 0;
                    lastDataRead = SystemClock.uptimeMillis();

                }
            }
        } catch (ParseException e) {
            handler.checkParserException(e);
        } catch (IOException ignored) {

        }

        // Any exit, including a parse error, closes the whole handler, unless a new connection replaced this thread.
        handler.receiverThreadDied(this);
        // Cleared after the handler call; stop then closes the stream if close has not already
        // done so.
        running = false;
        stop();
    }

    public boolean isRunning() {
        return running;
    }

    /** Idle milliseconds: counted while polling, and since the last message once reads block. */
    public long getIdleDataRead() {
        // For example, with idleDataRead at 0 and the last message 7000 ms ago, this returns 7000.
        return Math.max(idleDataRead, SystemClock.uptimeMillis() - lastDataRead);
    }

}
