/*
 * Describes writable content by file name, MIME type and byte length.
 */
package de.talnetec.papi;

import java.io.IOException;
import java.io.OutputStream;

public interface PapiTypedOutput {

    String fileName();

    int length();

    String mimeType();

    void write(OutputStream out) throws IOException;
}
