/*
 * Writes queued messages to the Bluetooth output stream on its own thread. It takes each message
 * from the handler's queue in order, serializes it with construct, and flushes after every write.
 * stop interrupts a blocked take, and when the loop ends the handler is notified so it can close
 * the connection.
 */
package com.adyen.transport;

import com.adyen.library.AdyenBuildConfig;
import com.adyen.library.util.Util;
import com.adyen.transport.message.AbstractMessage;

import java.io.IOException;
import java.io.OutputStream;

public class MessageSenderThread implements Runnable {
    private static final String tag =
        "adyen-lib-" + MessageSenderThread.class.getSimpleName();
    private boolean running;
    private boolean suppressInterruptedException = false;
    private MessageHandler handler;
    private volatile OutputStream out;
    private Thread thread;

    protected MessageSenderThread(MessageHandler handler, OutputStream out) {
        this.handler = handler;
        this.out = out;
    }

    protected void start() {
        running = true;
        this.thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        if (this.thread != null && this.thread.isAlive()) {
            suppressInterruptedException = true;
            this.thread.interrupt();
        }
    }

    @Override
    public void run() {

        // Any write failure or interrupt ends the loop. The handler then closes the whole
        // connection, unless a new connection replaced this thread.
        try {
            while (running) {
                // Blocks until a message is queued; an interrupt here ends the loop through
                // InterruptedException.
                AbstractMessage msg = handler.pendingMessage();
                byte[] bytes = msg.construct();
                if (AdyenBuildConfig.DEBUG) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("writing ").append(msg.getMessageType().name()).append(" ")
                        .append(Util.getCondensedString(new String(bytes)))
                        .append(" size:")
                        .append(bytes.length);
                }
                out.write(bytes);
                // Flushing after each message pushes it onto the link immediately instead of
                // leaving it in a buffer.
                out.flush();
            }
        } catch (IOException e) {
        } catch (InterruptedException e) {
        }

        running = false;
        // Reported after running is cleared; the handler ignores the report if a newer sender has
        // already replaced this one.
        handler.senderThreadDied(this);

    }

}
