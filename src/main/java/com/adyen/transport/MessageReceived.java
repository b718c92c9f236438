package com.adyen.transport;

import com.adyen.transport.message.AbstractMessage;

/**
 * Receives the messages of one connection id from a MessageHandler.
 */
public interface MessageReceived {

    void received(MessageHandler handler, AbstractMessage message);

    /**
     * Called when the link closes while this receiver is still registered.
     */
    void connectionClosed(String message);
}
