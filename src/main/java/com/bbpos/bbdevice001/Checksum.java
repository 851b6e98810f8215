package com.bbpos.bbdevice001;

/** The frame checksum: the bytes of header and payload summed, modulo 256. */
public final class Checksum {

    private Checksum() {
    }

    public static byte cal(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return (byte) sum;
    }
}
