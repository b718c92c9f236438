/*
 * Multiplexes request/response exchanges over one Bluetooth socket, using a receiver thread and a
 * sender thread. Outgoing messages go into a blocking queue that the sender drains through
 * pendingMessage. submit tags each locally started exchange with a byte connection id and
 * registers a callback for its replies. The receiver passes each parsed message to
 * handleRemoteIncomingMessage, which answers pings itself and routes everything else by connection
 * id to the local or remote callback map. When either thread dies, close stops both threads,
 * closes the socket, broadcasts a disconnected status and tells every registered callback that the
 * connection closed.
 */
package com.adyen.transport;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.TerminalConnectionStatus;
import com.adyen.library.AdyenBuildConfig;
import com.adyen.library.util.LogDiagnose;
import com.adyen.transport.message.AbstractMessage;
import com.adyen.transport.message.PingRequest;
import com.adyen.transport.message.PingResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class MessageHandler {
    public static final int MAX_MESSAGE_SIZE = 1024;
    private static final String tag = "adyen-lib-" + MessageHandler.class.getSimpleName();

    private final String name;
    /**
     * Outbound queue shared with the sender thread; close discards whatever has not yet been taken
     * from it.
     */
    private final BlockingQueue<AbstractMessage> toSubmit = new LinkedBlockingDeque<AbstractMessage>();
    /**
     * Callbacks for exchanges started on this side, keyed by the id that submit assigns; the map
     * object itself is the lock for both the map and localConnectionId.
     */
    private final Map<Byte, MessageReceived> localNotifyMap = new HashMap<Byte, MessageReceived>();
    /**
     * Callbacks for exchanges the remote side started, keyed by the remote's connection id;
     * entries are created when a urlPostSetup arrives.
     */
    private final Map<Byte, MessageReceived> remoteNotifyMap = new HashMap<Byte, MessageReceived>();

    private byte localConnectionId;

    private volatile MessageReceiverThread receiver;
    private volatile MessageSenderThread sender;

    private BluetoothSocket socket;

    /**
     * Deques keyed by string; findUrlPostQueue matches a lookup key against these keys by prefix.
     */
    private Map<String, BlockingDeque<UrlPostContainer>> localConnections = new HashMap<>();

    private Context context;

    public MessageHandler(String name) {
        this.name = name;
        this.localConnectionId = 0;
    }

    protected void handleRemoteIncomingMessage(AbstractMessage msg) {
        // A message flagged as locally initiated is dropped here with no further handling.
        if (msg.isLocalInitiated()) {
            StringBuilder sb = new StringBuilder();
            sb.append(name).append(": Not for me ").append(msg.getMessageType().name());
            return;
        }

        if (AdyenBuildConfig.DEBUG) {
            StringBuilder sb = new StringBuilder();
            sb.append(name).append(": Received ").append(msg.getMessageType().name())
                .append(" ConnectionId:")
                .append(msg.getConnectionId());
        }

        // Routes by direction: the first forwarding group belongs to exchanges the remote started
        // and goes to remoteNotifyMap, the second to exchanges this side started and goes to
        // localNotifyMap.
        switch (msg.getMessageType()) {
            case pingRequest: {
                // remote calls us
                submitToRemote(new PingResponse(msg.getConnectionId()));
                break;
            }
            case urlPostSetup: {
                // The server is registered before forwarding; otherwise notifyRemoteCaller would
                // find no callback for the setup message itself.
                initUrlPost(msg);
                notifyRemoteCaller(msg);
                break;
            }
            case urlPostRequestData:
            case urlPostRequestFinData:
            case urlPostResponseDataAck:
            case urlPostResponseFinDataAck:
            case urlPostServerFailedAck:
            case urlPostClientFailed: {
                notifyRemoteCaller(msg);
                break;
            }
            case urlPostSetupAck:
            case urlPostRequestDataAck:
            case urlPostRequestFinDataAck:
            case urlPostResponseData:
            case urlPostResponseFinData:
            case urlPostClientFailedAck:
            case urlPostServerFailed: {
                notifyLocalCaller(msg);
                break;
            }
            case pingResponse: {
                // answer to ping
                notifyLocalCaller(msg);
                // A ping exchange ends with its response, so its entry is removed after the
                // notifier has been called.
                removeLocalNotify(msg.getConnectionId());
                break;
            }
        }
    }

    protected void submitToRemote(AbstractMessage msg) {
        try {
            // On interrupt the message is only logged and is not queued.
            toSubmit.put(msg);
        } catch (InterruptedException e) {
            LogDiagnose.e(tag, "", e, true);
        }
    }

    protected byte submit(AbstractMessage msg, MessageReceived mutex) {
        synchronized (localNotifyMap) {
            // The byte id wraps from 127 to -128. Starting from 0 the first id is 1, and the 256th
            // submit after that gets 1 again, replacing any callback still registered under it.
            localConnectionId++;
            final Byte id = new Byte(localConnectionId);
            // The callback is registered before the message is queued, so a reply cannot arrive
            // before its callback is in the map.
            localNotifyMap.put(id, mutex);
            msg.setConnectionId(id);
            submitToRemote(msg);
            return id;
        }
    }

    public long ping() {
        if (!isRunning()) {
            return -1;
        }
        PingNotifier miuraMutex = new PingNotifier();
        // Submitting while holding the notifier's monitor means any notify that synchronizes on
        // the notifier cannot run until wait() has released that monitor.
        synchronized (miuraMutex) {
            submit(new PingRequest(), miuraMutex);
            try {
                // An interrupt ends the wait early, and the elapsed time is still returned.
                miuraMutex.wait();
            } catch (InterruptedException ignored) {
            }
        }
        return System.currentTimeMillis() - miuraMutex.getStarted();
    }

    private void initUrlPost(AbstractMessage msg) {
        synchronized (remoteNotifyMap) {
            // A repeated setup for the same id keeps the existing server instead of replacing it.
            UrlPostServer server = (UrlPostServer) remoteNotifyMap.get(msg.getConnectionId());
            if (server == null) {
                server = new UrlPostServer(msg.getConnectionId());
                remoteNotifyMap.put(msg.getConnectionId(), server);
            }
        }
    }

    public BlockingDeque<UrlPostContainer> findUrlPostQueue(final String key, boolean createIfNew) {
        // Returns the first entry whose key is a prefix of the given key; for example, a stored
        // "abc" matches "abcdef". If several keys match, HashMap iteration order decides which one
        // wins.
        for (Map.Entry<String, BlockingDeque<UrlPostContainer>> e : localConnections.entrySet()) {
            if (key.startsWith(e.getKey())) {
                return e.getValue();
            }
        }
        if (createIfNew) {
            BlockingDeque<UrlPostContainer> queue = new LinkedBlockingDeque<>();
            // The new queue is stored under the full key, so later keys that extend it will match
            // it.
            localConnections.put(key, queue);
            return queue;
        }
        return null;
    }

    private void notifyLocalCaller(AbstractMessage msg) {
        Object targetObject;
        synchronized (localNotifyMap) {
            targetObject = localNotifyMap.get(msg.getConnectionId());
        }
        if (targetObject != null) {
            if (targetObject instanceof MessageReceived) {
                ((MessageReceived) targetObject).received(this, msg);
            } else {
                synchronized (targetObject) {
                    targetObject.notify();
                }
            }
        }
    }

    private void notifyRemoteCaller(AbstractMessage msg) {
        MessageReceived obj;
        synchronized (remoteNotifyMap) {
            obj = remoteNotifyMap.get(msg.getConnectionId());
        }
        if (obj != null) {
            obj.received(this, msg);
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("No remote notify for ").append(msg.getMessageType().name())
                .append(" with connectionId: ").append(msg.getConnectionId());
        }
    }

    public void removeLocalNotify(Byte connectionId) {
        if (AdyenBuildConfig.DEBUG) {
            StringBuilder sb = new StringBuilder();
            sb.append("Removing localNotifyMap ").append(connectionId);
        }

        synchronized (localNotifyMap) {
            localNotifyMap.remove(connectionId);
        }
    }

    public void removeRemoteNotify(Byte connectionId) {
        if (AdyenBuildConfig.DEBUG) {
            StringBuilder sb = new StringBuilder();
            sb.append("Removing removeRemoteNotify ").append(connectionId);
        }


        synchronized (remoteNotifyMap) {
            remoteNotifyMap.remove(connectionId);
        }
    }

    public AbstractMessage pendingMessage() throws InterruptedException {
        return toSubmit.take();
    }

    public synchronized void start(BluetoothSocket socket, InputStream in, OutputStream out, Context context) {
        // Both threads are created and the context is stored before either thread starts, so a
        // close triggered by an early thread death sees this connection's context.
        this.socket = socket;
        receiver = new MessageReceiverThread(this, in);
        sender = new MessageSenderThread(this, out);
        this.context = context;

        receiver.start();
        sender.start();
    }

    public boolean isRunning() {
        // Reflects only the receiver thread; a live sender on its own does not count as running.
        return receiver != null && receiver.isRunning();
    }

    public long getIdleDataRead() {
        return receiver != null ? receiver.getIdleDataRead() : 0L;
    }

    public void close() {
        synchronized (this) {
            if (sender != null) {
                sender.stop();
            }
            if (receiver != null) {
                receiver.stop();
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    LogDiagnose
                        .e(tag, "Got exception when closing broken socket (expected)", e, true);
                }
            }

            if (context != null) {
                Intent terminalConnectionStatusIntent =
                        new Intent("terminalConnectionStatus");
                terminalConnectionStatusIntent.putExtra("terminalConnectionStatus",
                        TerminalConnectionStatus.DISCONNECTED);
                LocalBroadcastManager.getInstance(context).sendBroadcast(terminalConnectionStatusIntent);
            }

            // Queued but unsent messages are discarded, not carried over to a later connection.
            toSubmit.clear();

            // leave localConnectionId as is

            synchronized (localNotifyMap) {
                // Each pending exchange's callback is told the connection closed before the map is
                // cleared.
                for (MessageReceived received : localNotifyMap.values()) {
                    received.connectionClosed("Connection is closed");
                }
                localNotifyMap.clear();
            }

            synchronized (remoteNotifyMap) {
                for (MessageReceived received : remoteNotifyMap.values()) {
                    received.connectionClosed("Connection is closed");
                }
                remoteNotifyMap.clear();
            }

            synchronized (this) {
                // Wakes one thread, if any, that is waiting on this handler's monitor.
                notify();
            }
        }
    }

    /**
     * Only the current thread's death closes the handler: a stopped thread of an earlier connection may die after a
     * new start, and must not close that connection or leave its sender running unstopped.
     */
    public synchronized void senderThreadDied(MessageSenderThread dead) {
        if (sender == dead) {
            sender = null;
            close();
        }
    }

    /**
     * Same guard as senderThreadDied, for the receiver; clearing the field first makes isRunning
     * return false during and after the close.
     */
    public synchronized void receiverThreadDied(MessageReceiverThread dead) {
        if (receiver == dead) {
            receiver = null;
            close();
        }
    }

    public void checkParserException(ParseException e) {
        try {
            // Acts only on a parse failure at error offset 1 whose message contains that exact
            // text; any other ParseException leaves the preferences unchanged.
            if ((e != null) &&
                    (e.getErrorOffset() == 1) &&
                    (e.getMessage() != null) &&
                    (e.getMessage().contains("Unknown messageType 85"))) {
                DevicePreferences devicePreferences =
                        new DevicePreferences(context);
                String macAddresCurrentConnectedDevice = devicePreferences.getMacAddress();
                // The flag is stored under the currently saved device address with an
                // _INVALID_CHANNEL suffix, so it is kept per device.
                devicePreferences.setPreferenceBoolean(macAddresCurrentConnectedDevice +
                        "_INVALID_CHANNEL", true);
            }
        } catch (Exception ex) {
            // Failures here are only logged, so the receiver's shutdown still continues.
            LogDiagnose.e(tag, "", ex, true);
        }
    }
}
