/*
 * Sends a request over HttpURLConnection and wraps the reply without buffering it. execute opens
 * the connection and switches to HttpsURLConnection for https URLs so an optional socket factory
 * can be applied. It then sets the timeouts, method, headers and, when present, a fixed-length
 * body. readResponse collects the status, reason, headers and body stream into a PapiResponse. The
 * timeout fields are read on each execute, so setter changes affect later requests only.
 */
package de.talnetec.papi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class PapiUrlConnectionClient implements PapiClient {
    private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 15 * 1000; // 15s
    private static final int DEFAULT_READ_TIMEOUT_MILLIS = 20 * 1000; // 20s

    private int connectTimeout = DEFAULT_CONNECT_TIMEOUT_MILLIS;
    private int readTimeout = DEFAULT_READ_TIMEOUT_MILLIS;

    /**
     * Null means HTTPS connections keep the platform's default socket factory.
     */
    private final SSLSocketFactory sslSocketFactory;

    public PapiUrlConnectionClient() {
        sslSocketFactory = null;
    }

    /**
     * Constructs a client with a specified {@link SSLSocketFactory}.
     *
     * @param sslSocketFactory a generally verified SSL socket factory
     */
    public PapiUrlConnectionClient(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    /**
     * Executes a HTTP request to the endpoint specified.
     * <p/>
     * Optional headers can be added to the Map<String, String> container in {@link PapiRequest} {headers}
     * <p/>
     * Optional body can be added to the request in {@link PapiRequest} {body}.
     *
     * @param request the request to be executed
     * @return the response of the request
     * @throws IOException
     */
    @Override
    public PapiResponse execute(PapiRequest request) throws IOException {
        URL url = new URL(request.getUrl());

        HttpURLConnection urlConnection;
        // The HttpsURLConnection cast is valid only for https URLs, which is why the protocol is
        // checked first.
        if ("https".equalsIgnoreCase(url.getProtocol())) {
            HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) url.openConnection();
            if (sslSocketFactory != null) {
                httpsUrlConnection.setSSLSocketFactory(sslSocketFactory);
            }
            urlConnection = httpsUrlConnection;
        } else {
            urlConnection = (HttpURLConnection) url.openConnection();
        }

        // Set connection parameters
        urlConnection.setConnectTimeout(connectTimeout);
        urlConnection.setReadTimeout(readTimeout);
        urlConnection.setDoInput(true);

        // Set request parameters
        urlConnection.setRequestMethod(request.getMethod());
        // Headers are set before the body is written, because request properties can no longer be
        // changed once the output stream is opened.
        for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
            urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
        }

        PapiTypedOutput body = request.getBody();
        if (body != null) {
            urlConnection.setDoOutput(true);
            // Set after the request headers, so the body's MIME type replaces any Content-Type
            // header the request carried.
            urlConnection.setRequestProperty("Content-Type", body.mimeType());
            // Fixed-length streaming sends the body unbuffered and expects exactly body.length()
            // bytes; writing more or fewer makes the transfer fail.
            urlConnection.setFixedLengthStreamingMode(body.length());
            urlConnection.setRequestProperty("Content-Length", String.valueOf(body.length()));
            OutputStream out = urlConnection.getOutputStream();
            body.write(out);
        }
        return readResponse(urlConnection);
    }

    private PapiResponse readResponse(HttpURLConnection connection) throws IOException {
        // Build the url
        String url = connection.getURL().toString();
        // Read the status code
        int status = connection.getResponseCode();
        // Read the headers of the response
        Map<String, String> headers = new HashMap<String, String>();
        // Values of a repeated header are joined with ", ", so two values a and b become "a, b".
        // The status line arrives under a null key and is stored that way in the HashMap.
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            String joined = null;
            for (String value : entry.getValue()) {
                joined = joined == null ? value : joined + ", " + value;
            }
            if (joined != null) {
                headers.put(entry.getKey(), joined);
            }
        }
        String reason = connection.getResponseMessage();
        // Read the body of the response
        InputStream responseStream;
        // For status 400 and above, getInputStream throws, so the error stream is read instead; it
        // can be null when the server sent no body.
        if (status >= 400) {
            responseStream = connection.getErrorStream();
        } else {
            responseStream = connection.getInputStream();
        }
        // The stream is handed over unread, so the caller owns it and must consume and close it.
        // The content length is -1 when the server sent none.
        return new PapiResponse(url, status, reason,
                new ResponseTypedInput(connection.getContentType(), connection.getContentLength(), responseStream),
                headers);
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * in() returns the same live stream each time, so the body can be read only once.
     */
    private static final class ResponseTypedInput implements PapiTypedInput {
        private final String mimeType;
        private final int length;
        private final InputStream input;

        private ResponseTypedInput(String mimeType, int length, InputStream input) {
            this.mimeType = mimeType;
            this.length = length;
            this.input = input;
        }

        @Override
        public String mimeType() {
            return mimeType;
        }

        @Override
        public int length() {
            return length;
        }

        @Override
        public InputStream in() throws IOException {
            return input;
        }
    }
}
