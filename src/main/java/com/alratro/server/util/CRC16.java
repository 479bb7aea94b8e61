/*
 * Computes a 16-bit table-driven checksum through the java.util.zip.Checksum interface: a
 * 256-entry table is built once at class load, and each update folds bytes into a running value
 * that starts from the constructor's seed and returns to it on reset.
 */
package com.alratro.server.util;

import java.util.zip.Checksum;

public class CRC16 implements Checksum {

    private char crc16;
    /**
     * Kept so reset can restore the starting value; the no-argument constructor uses zero.
     */
    private char initvalue;

    public CRC16() {
        crc16 = 0;
        initvalue = 0;
    }
    
    public CRC16(char value) {
        initvalue = value;
        crc16 = value;
    }

    public void reset() {
        crc16  = initvalue;
    }
    public long getValue() {
        return crc16;
    }

    // Computes one CRC-CCITT table entry for the given byte index and seed.
    private static char crcCCITT(short index, char seed) {
        int x = (index ^ seed) & 0xff;
        x = (x ^ (x << 4)) & 0xff;
        return (char) (((x << 8) ^ (x << 3) ^ (x >>> 4)) ^ ((seed >> 8) & 255));
    }

    private static char crcTab[] = new char[256];
    static {
        for (short i = 0; i < 256; ++i) {
            crcTab[i] = crcCCITT(i, (char)0x0);
        }
    }

    /**
     * Running past the array end throws.
     */
    public void update(byte buffer[], int start, int length) {
        for (int i = 0; i < length; ++i) {
            // The low byte of crc16 XOR the input byte picks a table entry, which is XORed with
            // crc16 shifted right by eight.
            crc16 = (char) ((((crc16) >> 8) & 255) ^ crcTab[((crc16 ^ buffer[i + start]) & 255)]);
        }
    }

    public void update(byte[] buffer) {
        update(buffer, 0, buffer.length);
    }

    public void update(int b) {
        byte[] b2 = new byte[1];
        // Only the low eight bits of b are used.
        b2[0] = (byte) b;
        update(b2);
    }

}
