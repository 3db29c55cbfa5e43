package com.ralrirex.connectedmesh.lib.util;

import java.util.zip.CRC32;

/**
 * Running CRC-32 over storage item bytes, compared with the 32-bit value (cc32) a node reports.
 * No data gives 0.
 */
public final class Checksum {

    private final CRC32 crc = new CRC32();

    /** Adds the first len bytes of data. */
    public void update(byte[] data, int len) {
        crc.update(data, 0, len);
    }

    public int getValue() {
        return (int) crc.getValue();
    }
}
