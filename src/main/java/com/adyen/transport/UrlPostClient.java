/*
 * Tunnels an HTTP POST over a MessageHandler link. The caller's thread submits a setup message and
 * then parks in a wait loop while the handler's calls into received drive the exchange. Each
 * acknowledgement from the remote side pulls the next chunk of up to 1024 bytes from the request
 * stream and sends it as data or final data; each response chunk is written to the output stream
 * and acknowledged. The fields finished, ioException and resetTimeout are shared between the
 * waiting thread and the callbacks, and each callback ends with notify so the wait loop rechecks
 * them. Static helpers probe whether a URL answers and whether the device has a connected network.
 */
package com.adyen.transport;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.adyen.adyenpos.transactionapi.emv.processing.DefaultTrustManager;
import com.adyen.adyenpos.transactionapi.emv.processing.IgnoreHostNameVerifier;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class UrlPostClient implements MessageReceived {
    private static final String tag = "adyen-lib-" + UrlPostClient.class.getSimpleName();

    /**
     * Set by a callback when the exchange ends, normally or with an error; the wait loop in
     * postToUrl stops on it.
     */
    private boolean finished;
    /**
     * Error recorded by a callback or by connectionClosed; postToUrl rethrows it after closing the
     * streams, or reports a timeout if finished was never set.
     */
    private IOException ioException;
    /**
     * Raised whenever request bytes are read or response bytes are written, so the wait loop
     * restarts its window; the timeout therefore bounds idle time, not the total duration.
     */
    private boolean resetTimeout;
    /**
     * Request source and response sink for the current call; the callbacks read and write them,
     * not the thread that assigned them.
     */
    private volatile InputStream in;
    private volatile OutputStream out;
    
    /**
     * Milliseconds used when postToUrl is given a timeout of 0.
     */
    static final public int DEFAULT_TIMEOUT = 30000;    
    public static final int DEFAULT_BT_TIMEOUT = 15000;


    /**
     * Buffers the whole response in memory and announces the array length in the setup, e.g. a
     * 3000-byte body goes out as data chunks of 1024 and 1024 bytes, then a final chunk of 952.
     */
    public byte[] postToUrl(final MessageHandler theHandler, final String theUrl, final Map<String, String> theHeader, final byte[] theBytes, final int timeout) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        postToUrl(theHandler, theUrl, theHeader, theBytes.length, new ByteArrayInputStream(theBytes), bout, timeout);
        return bout.toByteArray();
    }

    /**
     * The request length is unknown here and is announced as -1, so the remote relies on the
     * final-data message to end the request.
     */
    public byte[] postToUrl(final MessageHandler theHandler, final String theUrl, final Map<String, String> theHeader, final InputStream theInput, final int timeout) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        postToUrl(theHandler, theUrl, theHeader, -1, theInput, bout, timeout);
        return bout.toByteArray();
    }

    /**
     * Blocks the calling thread until a callback ends the exchange or the link stays idle longer
     * than the timeout. Once past the handler check, it closes both streams on every path before
     * returning or throwing.
     */
    public void postToUrl(final MessageHandler theHandler, final String theUrl, final Map<String, String> theHeader, final int theSize, final InputStream theInput, final OutputStream theOutput, final int timeout) throws IOException {

        // Fails before any stream is assigned or any message is sent.
        if (!theHandler.isRunning()) {
            throw new IOException("No connection available");
        }
        
        // A timeout of 0 selects the 30-second default; any other value is used as milliseconds.
        int theTimeout = DEFAULT_TIMEOUT;

        if(timeout != 0) {
            theTimeout = timeout;
        }
        
        long startTime = System.currentTimeMillis();

        // The streams are assigned before submit because the setup ack that triggers the first
        // read can arrive as soon as the setup is out.
        this.in = theInput;
        this.out = theOutput;

        // Registers this object as the receiver for replies; the returned id also tags the failure
        // message sent on timeout.
        Byte connectionId = theHandler.submit(new UrlPostSetup(theUrl, theHeader, theSize), this);

        if (AdyenBuildConfig.DEBUG) {
            String.format("ConnectionId:%s url:%s header:%s size:-1", connectionId, theUrl, theHeader);
        }

        // Stops when a callback marks the exchange finished, when an error is recorded, or when
        // nothing has moved for theTimeout ms since the last progress.
        while (!finished && (ioException == null) && (System.currentTimeMillis() - startTime <= theTimeout)) {
            if (resetTimeout) {
                //reset if data sent
                resetTimeout = false;
                startTime = System.currentTimeMillis();
            }
            // Waits at most a second, or less when received or connectionClosed calls notify; the
            // one-second cap keeps the timeout check running even when no message arrives.
            synchronized (this) {
                try {
                    wait(1000);
                } catch (InterruptedException e) {
                }
            }
        }

        theHandler.removeLocalNotify(connectionId);

        // Close errors are swallowed so they cannot hide the outcome reported below.
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException ex) {
        }

        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException ex) {
        }

        // Reaching here unfinished means the loop ran out of time or stopped on an error without
        // finished, such as a link loss or a failed response write; in both cases the remote is
        // told the client gave up and a timeout is thrown.
        if (!finished) {
            theHandler.submitToRemote(new UrlPostFailed(MessageType.urlPostClientFailed, connectionId, "Client Timeout"));
            throw new IOException("Got a timeout");
        } else if (ioException != null) {
            throw ioException;
        }

    }

    /**
     * A null sink drops the bytes but still counts as progress for the timeout.
     */
    private void writeOut(byte[] bytes) throws IOException {
        if(out != null) {
            out.write(bytes);
        }
        resetTimeout = true;
    }

    /**
     * Reads up to 1024 request bytes. A full 1024-byte array means more may follow. A shorter
     * array is the last chunk. Null means either that the stream is exhausted or that the read
     * failed, and callers tell the two apart by checking ioException.
     */
    private byte[] nextBytes() {
        if (finished) {
            return null;
        } else {
            byte[] theBytes = new byte[1024];
            try {
                int read = SocketUtil.read(in, theBytes, 0, 1024);

                if (read == 1024) {
                    //more to come
                } else if (read < 1024 && read > 0) {
                    byte[] tmp = new byte[read];
                    System.arraycopy(theBytes, 0, tmp, 0, read);
                    theBytes = tmp;
                } else if (read > 0) {
                    theBytes = null;
                    resetTimeout = true;
                } else {
                    theBytes = null;
                }
            } catch (IOException ex) {
                LogDiagnose.e(tag, "", ex, false);
                ioException = ex;
                finished = true;
                theBytes = null;
            }
            return theBytes;
        }
    }


    /**
     * Called by the handler for each reply on this connection and advances the exchange by one
     * step; the finally block always notifies the waiting postToUrl, even if handling throws.
     */
    @Override
    public void received(MessageHandler theHandler, AbstractMessage theMessage) {
        if (AdyenBuildConfig.DEBUG) {
            String.format("Received %s", theMessage.getMessageType().name());
        }

        try {
            switch (theMessage.getMessageType()) {
            // Reply to the setup: on acceptance the first request chunk is sent; Offline or Failed
            // records an error and ends the exchange.
            case urlPostSetupAck:

                // Handle offline...
                if (theMessage instanceof UrlPostSetupAck) {

                    switch (((UrlPostSetupAck) theMessage).getStatus()) {
                        case Online_Url_Accepted:
                            // OK
                            byte[] theBytes = nextBytes();
                            // The message depends on the chunk: a read error gives a client
                            // failure, null or a short array gives final data, and a full
                            // 1024-byte array gives non-final data that waits for the next ack.
                            if (ioException != null) {
                                theHandler.submitToRemote(new UrlPostFailed(MessageType.urlPostClientFailed, theMessage.getConnectionId(), "Client Failed"));
                            } else if (theBytes == null) {
                                theHandler.submitToRemote(new UrlPostData(MessageType.urlPostRequestFinData, theMessage.getConnectionId(), new byte[0]));
                            } else if (theBytes.length == 1024) {
                                theHandler.submitToRemote(new UrlPostData(MessageType.urlPostRequestData, theMessage.getConnectionId(), theBytes));
                            } else {
                                theHandler.submitToRemote(new UrlPostData(MessageType.urlPostRequestFinData, theMessage.getConnectionId(), theBytes));
                            }
                            break;

                        case Offline:
                            this.ioException = new IOException("Remote system is offline");
                            finished = true;
                            break;

                        case Failed:
                            this.ioException = new IOException("Connection failed");
                            finished = true;
                            break;
                    }
                } else {
                    //unknown ackowledge
                    finished = true;
                }
                break;

            case urlPostRequestFinDataAck:
            case urlPostRequestDataAck:

                if (AdyenBuildConfig.DEBUG) {
                    String.format("UrlPostRequestDataAck: %s", ((UrlPostDataAck) theMessage).getStatus().name());
                }

                // Only an Ok ack to non-final data pulls the next chunk; an ack to final data, or
                // any other status, leaves the loop waiting for the response.
                switch (((UrlPostDataAck) theMessage).getStatus()) {
                    case Ok:
                        if (theMessage.getMessageType() == MessageType.urlPostRequestDataAck) {
                            byte[] theBytes = nextBytes();
                            if (ioException != null) {
                                theHandler.submitToRemote(new UrlPostFailed(MessageType.urlPostClientFailed, theMessage.getConnectionId(), "Client Failed"));
                            } else if (theBytes == null) {
                                theHandler.submitToRemote(new UrlPostData(MessageType.urlPostRequestFinData, theMessage.getConnectionId(), new byte[0]));
                            } else if (theBytes.length == 1024) {
                                theHandler.submitToRemote(new UrlPostData(MessageType.urlPostRequestData, theMessage.getConnectionId(), theBytes));
                            } else {
                                theHandler.submitToRemote(new UrlPostData(MessageType.urlPostRequestFinData, theMessage.getConnectionId(), theBytes));
                            }
                        }
                        break;

                    default:
                        break;
                }
                break;

            // Each response chunk is acknowledged even if the write failed, so the server keeps
            // sending until the final chunk.
            case urlPostResponseData:
                if (AdyenBuildConfig.DEBUG) {
                    String.format("Received data: [%s]", Util.getCondensedString(new String(((UrlPostData) theMessage).getBytes())));
                }

                try {
                    writeOut(((UrlPostData) theMessage).getBytes());
                } catch (IOException ex) {
                    //Keep the error, but we have to acknowledge.
                    ioException = ex;
                }

                theHandler.submitToRemote(new UrlPostDataAck(MessageType.urlPostResponseDataAck, theMessage.getConnectionId(), UrlPostDataAck.Status.Ok));
                break;

            // The last response chunk sets finished before the ack goes out, so postToUrl returns
            // normally unless a write error was kept.
            case urlPostResponseFinData:
                if (AdyenBuildConfig.DEBUG) {
                    String.format("Received findata: [%s]", new String(((UrlPostData) theMessage).getBytes()));
                }

                try {
                    writeOut(((UrlPostData) theMessage).getBytes());
                } catch (IOException ex) {
                    // We have to acknowledge...
                    ioException = ex;
                }

                finished = true;
                theHandler.submitToRemote(new UrlPostDataAck(MessageType.urlPostResponseFinDataAck, theMessage.getConnectionId(), UrlPostDataAck.Status.Ok));
                break;

            // The server's failure text becomes the exception postToUrl rethrows, and the ack lets
            // the server release the connection.
            case urlPostServerFailed:
                finished = true;
                ioException = new IOException(((UrlPostFailed) theMessage).getMessage());
                theHandler.submitToRemote(new UrlPostFailedAck(MessageType.urlPostServerFailedAck, theMessage.getConnectionId(), UrlPostFailedAck.Status.Ok));
                break;

            // Confirms the client failure that was sent on a read error.
            case urlPostClientFailedAck:
                // No need to do anything
                finished = true;
                break;

            default:
                // Not our message
                if (AdyenBuildConfig.DEBUG) {
                    String.format("Not for me %s", theMessage.getMessageType().name());
                }
                break;
            }
        } finally {
            synchronized (this) {
                notify();
            }
        }
    }


    /**
     * Records the link loss and wakes postToUrl; because finished stays false, the caller reports
     * it as a timeout.
     */
    @Override
    public void connectionClosed(String message) {
        ioException = new IOException(message);
        synchronized (this) {
            notify();
        }
    }

    
    /**
     * Uses the 30-second default for both the connect and read timeouts.
     */
    public static boolean isReachable(final String theUrl, boolean isDevice) {
    	return isReachable(theUrl, UrlPostClient.DEFAULT_TIMEOUT, isDevice);
    }
    
    /**
     * Returns true only when the server answers with 200, 401 or 500, treating these as proof that
     * something is listening; any other status or any exception returns false.
     */
    public static boolean isReachable(final String theUrl, final int theTimeOut, boolean isDevice) {
        HttpURLConnection con = null;
        try {

            URL url = new URL(theUrl);
            con = (HttpURLConnection) url.openConnection();

            con.setReadTimeout(theTimeOut);
            con.setConnectTimeout(theTimeOut);
            
            if(con instanceof HttpsURLConnection) {
        		
				HttpsURLConnection httpsCon = (HttpsURLConnection)con;
				

    			SSLContext sslContext = null;
    			
    			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    				sslContext = SSLContext.getInstance("TLS");
    			}
    			else {
    				sslContext = SSLContext.getInstance("SSL");
    			}
    			
    			if(isDevice) {
    				httpsCon.setHostnameVerifier(new IgnoreHostNameVerifier());
    				sslContext.init(new KeyManager[0], new TrustManager[] {new DefaultTrustManager()}, new SecureRandom());
    			} else {
    				sslContext.init(null, null, null);
    			}
    			
    			httpsCon.setSSLSocketFactory(sslContext.getSocketFactory());
        	}
        	        
            con.setDoOutput(true);
            con.connect();
            
            int serverResponseCode = con.getResponseCode();
            switch (serverResponseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    break;
                default:
                    String.format("Url: %s connect response code %s", theUrl, serverResponseCode);
                    return false;
            }
            return true;
        } catch (Exception x) {
            // Its not reachable
            LogDiagnose.e(tag, "", x, false);
        } finally {
            // The disconnect runs on every path, including the early return for an unexpected
            // status.
            if (con != null) {
                con.disconnect();
            }
        }
        return false;
    }

    /**
     * When this returns true, isOnLine reports online without querying the connectivity service.
     */
    private static boolean skipConnectivityCheck() {
        return "blaze".equalsIgnoreCase(Build.DEVICE) && "Blaze".equalsIgnoreCase(Build.MODEL);
    }

    /**
     * Checks whether the active network is connected.
     *
     * @param theContext context used to look up the connectivity service
     * @return true if there is a connected active network
     */
    public static boolean isOnLine(Context theContext) {
        // Starts as true so a skipped check reports online; a missing ConnectivityManager, or no
        // connected active network, gives false.
        boolean result = true;
        if (!skipConnectivityCheck()) {
            ConnectivityManager cm = (ConnectivityManager) theContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo == null || !networkInfo.isConnected()) {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }
}
