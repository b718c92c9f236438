package com.adyen.transport;

import java.util.zip.Checksum;

/**
 * CRC-8 over the data bytes of a frame: polynomial 0x07 (x^8 + x^2 + x + 1), initial value 0x00,
 * no reflection, no final xor (the CRC-8/SMBUS parameters; "123456789" gives 0xF4). Both ends of
 * the link must use these same parameters.
 */
public class CRC8 implements Checksum {

    private static final int POLY = 0x07;

    private int crc = 0;

    @Override
    public void update(int b) {
        crc ^= b & 0xFF;
        for (int i = 0; i < 8; i++) {
            crc = ((crc & 0x80) != 0) ? ((crc << 1) ^ POLY) & 0xFF : (crc << 1) & 0xFF;
        }
    }

    @Override
    public void update(byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++) {
            update(b[i]);
        }
    }

    @Override
    public long getValue() {
        return crc;
    }

    @Override
    public void reset() {
        crc = 0;
    }
}
