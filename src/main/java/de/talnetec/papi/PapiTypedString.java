/*
 * Turns a string into a UTF-8 encoded plain-text body, so its length is the encoded byte count,
 * not the character count.
 */
package de.talnetec.papi;

import java.io.UnsupportedEncodingException;

public class PapiTypedString extends PapiTypedByteArray {

    public PapiTypedString(String valueString) {
        super("text/plain; charset=UTF-8", stringToBytes(valueString));
    }

    private static byte[] stringToBytes(String valueString) {
        try {
            return valueString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Unsupported encoding");
        }
    }
}
