/*
 * Serves the remote end of the tunnelled POST, one instance per connection id. On setup it either
 * hands a pair of pipes to a local UrlPostContainer queue found by URL, or prepares a real HTTP
 * connection, and then runs itself on a new worker thread. Request chunks that arrive in received
 * are written to out. When the request is complete, the worker is woken through mutex and reads
 * the response in 1024-byte chunks into the responses deque; each client ack then takes the next
 * chunk to send. The flags failed and requestComplete, and the stream out, are shared between the
 * message thread and the worker.
 */
package com.adyen.transport;

import com.adyen.library.AdyenBuildConfig;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.transport.message.AbstractMessage;
import com.adyen.transport.message.MessageType;
import com.adyen.transport.message.UrlPostData;
import com.adyen.transport.message.UrlPostDataAck;
import com.adyen.transport.message.UrlPostFailed;
import com.adyen.transport.message.UrlPostFailedAck;
import com.adyen.transport.message.UrlPostSetup;
import com.adyen.transport.message.UrlPostSetupAck;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Client Server protocol over the Message Handler
 * Needs a UrlPostSetup to initialize
 * A UrlPostSetupAck with the status
 * <p>
 * Then the connection is established based upon the url and the header
 * <p>
 * We stream the data and we are done
 */

public class UrlPostServer implements MessageReceived, Runnable {

    private static final String tag = "adyen-lib-" + UrlPostServer.class.getSimpleName();

    /**
     * Tags every response and failure message the worker queues, and is released from the handler
     * once the final ack arrives.
     */
    private final Byte connectionId;
    /**
     * On the local path, the read end of the pipe the container writes its response into.
     */
    private InputStream in;
    /**
     * Request sink: a pipe into the container on the local path, or the buffered HTTP body stream
     * on the external path; the setup step waits until it is non-null.
     */
    private volatile OutputStream out;
    private String urlString;
    private Map<String, String> headers;
    private boolean offline = false; // By default we are online
    /**
     * Request bytes still expected; it drops with each chunk, and reaching 0 completes the request
     * even without final data.
     */
    private int requestContentLength;
    /**
     * Response chunks and failures produced by the worker and taken one per client message;
     * takeFirst blocks the message thread until one is queued.
     */
    private BlockingDeque<AbstractMessage> responses = new LinkedBlockingDeque<AbstractMessage>();
    private UrlPostContainer container;
    /**
     * Guards requestComplete; the worker waits on it until the request is complete or the exchange
     * has failed.
     */
    private Object mutex = new Object();
    /**
     * Set on client failure, link loss or a worker exception, and polled by both threads.
     */
    private volatile boolean failed = false;
    private boolean requestComplete = false; // guarded by mutex
    /**
     * The stream the worker is reading, kept so connectionClosed can close it.
     */
    private InputStream responseInputStream = null;

    public UrlPostServer(Byte theConnectionId) {
        this.connectionId = theConnectionId;
    }

    @Override
    public void received(MessageHandler theHandler, AbstractMessage theMessage) {

        if (AdyenBuildConfig.DEBUG) {
            String.format("received %s from %s", theMessage.getMessageType().name(), connectionId);
        }

        switch (theMessage.getMessageType()) {

            // Records the URL, headers and length, chooses local or external handling, starts the
            // worker, and replies only once out is ready or the worker has failed.
            case urlPostSetup:
                if (this.offline) {
                    theHandler.submitToRemote(new UrlPostSetupAck(theMessage.getConnectionId(), UrlPostSetupAck.Status.Offline));
                } else {
                    UrlPostSetup theSetupMessage = (UrlPostSetup) theMessage;
                    // A non-null queue selects the local path through a container; without one,
                    // container stays null and run takes the HTTP path.
                    BlockingDeque<UrlPostContainer> urlPostContainerQueue = theHandler.findUrlPostQueue(theSetupMessage.getUrl(), false);

                    if (AdyenBuildConfig.DEBUG) {
                        String.format("Received request for url:%s type:%s length:%s", theSetupMessage.getUrl(), theSetupMessage.getMessageType().name(), theSetupMessage.getContentLength());
                    }

                    this.urlString = theSetupMessage.getUrl();
                    this.headers = theSetupMessage.getHeaders();
                    this.requestContentLength = theSetupMessage.getContentLength();

                    if (urlPostContainerQueue != null) {
                        this.container = new UrlPostContainer(theSetupMessage.getUrl(), theSetupMessage.getHeaders(), theSetupMessage.getContentLength());
                        try {
                            // Two pipes join this server to the container: bytes written to out
                            // arrive at the container's input stream, and what the container
                            // writes arrives at in as the response.
                            PipedInputStream inSocket = new PipedInputStream();
                            this.in = new PipedInputStream();
                            PipedOutputStream outMiura = new PipedOutputStream((PipedInputStream) this.in);

                            this.out = new PipedOutputStream(inSocket);
                            this.container.setInputStream(inSocket);
                            this.container.setOutputStream(outMiura);

                            try {
                                urlPostContainerQueue.putLast(container);
                            } catch (InterruptedException ex) {
                                LogDiagnose.e(tag, "", ex, true);
                            }
                        } catch (IOException ex) {
                            // A pipe creation error is reported as Failed, and no worker is
                            // started.
                            theHandler.submitToRemote(new UrlPostSetupAck(theMessage.getConnectionId(), UrlPostSetupAck.Status.Failed));
                            break;
                        }
                    }

                    // On the local path out is already set; on the external path the worker sets
                    // it once the connection's body stream is open.
                    new Thread(this).start();

                    // Polls every 100 ms, so the message thread is held until the HTTP body stream
                    // opens or the worker fails, e.g. after the 15-second connect timeout.
                    while ((out == null) && !failed) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            LogDiagnose.e(tag, "", ex, true);
                        }
                    }

                    if (out == null) {
                        theHandler.submitToRemote(new UrlPostSetupAck(theMessage.getConnectionId(), UrlPostSetupAck.Status.Failed));
                    } else {
                        theHandler.submitToRemote(new UrlPostSetupAck(theMessage.getConnectionId(), UrlPostSetupAck.Status.Online_Url_Accepted));
                    }
                }
                break;

            // If the worker has already queued a response or failure, that message is sent in
            // place of an ack and this chunk is not written.
            case urlPostRequestData:
            case urlPostRequestFinData:

                if (!responses.isEmpty()) {
                    try {
                        theHandler.submitToRemote(responses.takeFirst());
                    } catch (InterruptedException e) {
                        LogDiagnose.e(tag, "", e, true);
                    }
                } else {

                    MessageType ackType = MessageType.urlPostRequestFinDataAck;

                    if (theMessage.getMessageType() == MessageType.urlPostRequestData) {
                        ackType = MessageType.urlPostRequestDataAck;
                    }

                    try {
                        if (out != null) {
                            out.write(((UrlPostData) theMessage).getBytes());

                            // E.g. a setup length of 3000 drops to 1976, then 952, then 0; an
                            // unknown length of -1 never reaches 0, so only final data completes
                            // that request.
                            requestContentLength -= ((UrlPostData) theMessage).getBytes().length;

                            if (AdyenBuildConfig.DEBUG) {
                                String.format("pending bytes: %s", requestContentLength);
                            }

                            // On completion the data is flushed, the worker is woken, the chunk is
                            // acked as Final, and the thread then blocks until the worker queues
                            // the first response message, which is sent straight away.
                            if ((theMessage.getMessageType() == MessageType.urlPostRequestFinData)
                                    || (requestContentLength == 0)) {
                                out.flush();
                                synchronized (mutex) {
                                    requestComplete = true;
                                    mutex.notify();
                                }
                                theHandler.submitToRemote(new UrlPostDataAck(ackType, theMessage.getConnectionId(), UrlPostDataAck.Status.Final));
                                try {
                                    theHandler.submitToRemote(responses.takeFirst());
                                } catch (InterruptedException e) {
                                    LogDiagnose.e(tag, "", e, true);
                                }
                            } else if (failed) {
                                // If server already failed we can ask for a final...
                                theHandler.submitToRemote(new UrlPostDataAck(ackType, theMessage.getConnectionId(), UrlPostDataAck.Status.Final));
                            } else {
                                theHandler.submitToRemote(new UrlPostDataAck(ackType, theMessage.getConnectionId(), UrlPostDataAck.Status.Ok));
                            }
                        } else {
                            // out==null...
                            theHandler.submitToRemote(new UrlPostDataAck(ackType, theMessage.getConnectionId(), UrlPostDataAck.Status.Closed));
                        }
                    } catch (IOException ex) {
                        theHandler.submitToRemote(new UrlPostDataAck(ackType, theMessage.getConnectionId(), UrlPostDataAck.Status.Closed));
                    }
                }
                break;

            // The client has consumed a response chunk; the next one is taken from the deque,
            // blocking until the worker has queued it.
            case urlPostResponseDataAck:
                try {
                    theHandler.submitToRemote(responses.takeFirst());
                } catch (InterruptedException ex) {
                    LogDiagnose.e(tag, "", ex, true);
                }
                break;

            // Either the final response chunk or the failure report has been confirmed, so the
            // connection id is released.
            case urlPostResponseFinDataAck:
            case urlPostServerFailedAck:
                theHandler.removeRemoteNotify(connectionId);
                break;

            // The client gave up: the worker is woken so it stops waiting and reads no response,
            // then the failure is confirmed.
            case urlPostClientFailed:
                failed = true;
                synchronized (mutex) {
                    mutex.notify();
                }
                theHandler.submitToRemote(new UrlPostFailedAck(MessageType.urlPostClientFailedAck, theMessage.getConnectionId(), UrlPostFailedAck.Status.Ok));
                break;

            default:

                // Message not handled
                if (AdyenBuildConfig.DEBUG) {
                    String.format("Not for me %s%s", this.out, this.in);
                }
                break;
        }
    } // received

    /**
     * Wakes a worker still waiting for the request and closes the response stream it may be
     * reading.
     */
    @Override
    public void connectionClosed(String message) {
        failed = true;

        synchronized (mutex) {
            mutex.notify();
        }

        if (responseInputStream != null) {
            try {
                responseInputStream.close();
            } catch (IOException e) {
                LogDiagnose.e(tag, "", e, true);
            }
        }
    }

    /**
     * Any error, including one from read, is put at the front of responses so the client's next
     * request chunk or ack receives a server failure ahead of any queued data.
     */
    @Override
    public void run() {
        try {
            if (container != null) {
                handleInternal();
            } else {
                handleExternal();
            }
        } catch (Throwable t) { // NOSONAR
            failed = true;
            responses.addFirst(new UrlPostFailed(MessageType.urlPostServerFailed, connectionId, t.getMessage()));
        }
    }

    /**
     * Waits for the full request, closes the request pipe, then streams the container's reply from
     * in into responses.
     */
    private void handleInternal() throws Throwable {
        try {
            synchronized (mutex) {
                try {
                    while (!requestComplete && !failed) {
                        mutex.wait();
                    }
                } catch (Exception e) { // NOSONAR
                    LogDiagnose.e(tag, "", e, true);
                }
            }

            //For pipedoutputstream the next function must be called.
            out.close();

            // On failure nothing is queued; in is still closed by the finally block.
            if (failed) {
                return;
            }

            read(in);

        } finally {
            try {
                in.close();
            } catch (IOException ioe) {
                //ignore
            }
        }
    }

    /**
     * Opens a POST to the stored URL with the client's headers, exposes the body stream as out,
     * waits until received has written the whole request, and then reads the reply.
     */
    private void handleExternal() throws Throwable {
        HttpURLConnection connection = null;

        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();

            connection.setConnectTimeout(15 * 1000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            // A known length streams the body without buffering it; a length of 0 or -1 leaves the
            // default mode in place.
            if (this.requestContentLength > 0) {
                connection.setFixedLengthStreamingMode(this.requestContentLength);
            }

            // Getting the output stream opens the connection, so connect errors and the connect
            // timeout surface here; once out is non-null, the setup step can reply.
            out = new BufferedOutputStream(connection.getOutputStream());

            synchronized (mutex) {
                try {
                    while (!requestComplete && !failed) {
                        mutex.wait();
                    }
                } catch (Exception e) { // NOSONAR
                    LogDiagnose.e(tag, "", e, true);
                }
            }

            if (failed) {
                return;
            }

            if (AdyenBuildConfig.DEBUG) {
                String.format("Server returned %s", connection.getResponseCode());
            }

            // The error stream has data only for an error status, so an HTTP error body is
            // forwarded to the client as the response.
            if (connection.getErrorStream() != null) {
                read(connection.getErrorStream());
            } else {
                read(connection.getInputStream());
            }

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void setHostnameVerifier(HttpURLConnection theConnection) {
        if (theConnection instanceof HttpsURLConnection) {
            HttpsURLConnection conn = (HttpsURLConnection) theConnection;
            conn.setHostnameVerifier(new HostnameVerifier() {

                @Override
                public final boolean verify(final String theUrl, final SSLSession session) {
                    return true;
                }
            });
        }
    }

    /**
     * Splits the stream into response messages: a read that fills 1024 bytes becomes non-final
     * data, and a shorter read becomes final data. E.g. if each read fills the buffer, 2500 bytes
     * give 1024 and 1024, then 452 as final data.
     */
    private void read(InputStream theResponse) throws IOException, InterruptedException {
        // Kept so connectionClosed can close it.
        responseInputStream = theResponse;
        ByteArrayOutputStream bout = null;

        // The copy for logging is collected only in debug builds.
        if (AdyenBuildConfig.DEBUG) {
            bout = new ByteArrayOutputStream();
        }

        byte[] theBytes = new byte[1024];
        boolean done = false;

        while (true) {
            int nofBytesRead = SocketUtil.read(theResponse, theBytes, 0, 1024);
            if (nofBytesRead == -1) {
                break;
            }

            if (bout != null) {
                bout.write(theBytes, 0, nofBytesRead);
            }

            if (nofBytesRead == 1024) {
                responses.putLast(new UrlPostData(MessageType.urlPostResponseData, connectionId, theBytes));
            } else {
                byte[] tmp = new byte[nofBytesRead];
                System.arraycopy(theBytes, 0, tmp, 0, nofBytesRead);
                responses.putLast(new UrlPostData(MessageType.urlPostResponseFinData, connectionId, tmp));
                done = true;
            }
        }

        // A body that is an exact multiple of 1024, including an empty one, still ends with a
        // final message, e.g. 2048 bytes give two data chunks and then an empty final chunk.
        if (!done) {
            responses.putLast(new UrlPostData(MessageType.urlPostResponseFinData, connectionId, new byte[0]));
        }

        if ((bout != null) && AdyenBuildConfig.DEBUG) {
            String.format("Read: %s", Util.getCondensedString(new String(bout.toByteArray(), "ASCII")));
        }
    }
} // UrlPostServer
