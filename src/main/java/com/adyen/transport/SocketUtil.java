package com.adyen.transport;

import java.io.IOException;
import java.io.InputStream;

public class SocketUtil {

    /**
     * Reads until len bytes are in buf or the stream ends. Returns the number of bytes read, or -1
     * when the stream ends before the first byte.
     */
    public static int read(InputStream in, byte[] buf, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int read = in.read(buf, off + total, len - total);
            if (read == -1) {
                return total == 0 ? -1 : total;
            }
            total += read;
        }
        return total;
    }
}
