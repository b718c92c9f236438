package com.adyen.transport;

import com.adyen.transport.message.AbstractMessage;

/**
 * Waiter of one ping: wakes the thread waiting on it when the response arrives or the link closes.
 */
public class PingNotifier implements MessageReceived {

    private final long started = System.currentTimeMillis();

    public long getStarted() {
        return started;
    }

    @Override
    public synchronized void received(MessageHandler handler, AbstractMessage message) {
        notify();
    }

    @Override
    public synchronized void connectionClosed(String message) {
        notify();
    }
}
