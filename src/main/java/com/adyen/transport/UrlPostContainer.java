package com.adyen.transport;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * A post from the remote side handed to a local consumer: its url, headers and length, and the
 * streams to read the request from and write the response to.
 */
public class UrlPostContainer {

    private final String url;
    private final Map<String, String> headers;
    private final int contentLength;
    private InputStream inputStream;
    private OutputStream outputStream;

    public UrlPostContainer(String url, Map<String, String> headers, int contentLength) {
        this.url = url;
        this.headers = headers;
        this.contentLength = contentLength;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }
}
