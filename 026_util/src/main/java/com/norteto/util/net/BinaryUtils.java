package com.norteto.util.net;

/** Little-endian reading and writing of binary protocol fields. */
public final class BinaryUtils {

    private BinaryUtils() {
    }

    public static int parseLeInt(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    /** Unsigned 16-bit value. */
    public static int parseLeShort(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    /** Text from {@code off} up to the first NUL or the end of the array. */
    public static String parseCString(byte[] b, int off) {
        int end = off;
        while (end < b.length && b[end] != 0) {
            end++;
        }
        return new String(b, off, end - off);
    }

    public static void serializeLeShort(int v, byte[] b, int off) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    public static void serializeLeInt(int v, byte[] b, int off) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }

    public static void serializeLeLong(long v, byte[] b, int off) {
        for (int i = 0; i < 8; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }
}
