/*
 * Describes readable content by MIME type, byte length and stream.
 */
package de.talnetec.papi;

import java.io.IOException;
import java.io.InputStream;

public interface PapiTypedInput {

    String mimeType();

    int length();

    InputStream in() throws IOException;
}
