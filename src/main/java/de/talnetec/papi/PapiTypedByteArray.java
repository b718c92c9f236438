/*
 * Wraps an in-memory byte array so the same content can serve as a request body written to an
 * output stream and as readable input. Each call to in() opens a new stream at the start of the
 * array. A null MIME type falls back to a generic value, and the file name may stay null.
 */
package de.talnetec.papi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A {@link PapiTypedOutput} and {@link PapiTypedInput} which takes input from a byte array.
 *
 */
public class PapiTypedByteArray implements PapiTypedOutput, PapiTypedInput {
    private final String mimeType;
    private final byte[] bytes;
    private final String filename;

    public PapiTypedByteArray(String mimeType, byte[] bytes) {
        this(mimeType, bytes, null);
    }

    public PapiTypedByteArray(String mimeType, byte[] bytes, String filename) {
        if (mimeType == null) {
            mimeType = "application/unknown";
        }
        // A null array is rejected here because length(), write() and in() all dereference it
        // without further checks.
        if (bytes == null) {
            throw new RuntimeException("bytes array cannot be null");
        }
        this.mimeType = mimeType;
        this.bytes = bytes;
        this.filename = filename;
    }

    @Override
    public String mimeType() {
        return mimeType;
    }

    @Override
    public int length() {
        return bytes.length;
    }

    @Override
    public String fileName() {
        return filename;
    }

    @Override
    public void write(OutputStream out) throws IOException {
        out.write(bytes);
    }

    @Override
    public InputStream in() throws IOException {
        return new ByteArrayInputStream(bytes);
    }

    public byte[] bytes() {
        return bytes;
    }
}
