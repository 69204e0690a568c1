/*
 * Parses the 24-byte header at the start of a DHAV packet. The constructor takes 24 bytes from the
 * buffer position, checks the "DHAV" magic and decodes fields at fixed little-endian offsets.
 * getPacketSize returns the payload length, which excludes the header. A first int of -1 throws
 * EndOfVideoException; any other non-DHAV start throws DhavHeaderNotFoundException. An unknown
 * type or too small a size throws IllegalArgumentException.
 */
package com.norteto.cms.plugin.dvrdahua.protocol;

import com.norteto.util.net.BinaryUtils;

import java.nio.ByteBuffer;
import java.util.Date;

import static com.norteto.cms.plugin.dvrdahua.protocol.DahuaConsts.*;

public class DhavHeader {

    public enum PCK_TYPE {AUDIO, IDR, NON_IDR, METADATA}

    private static final int HEADER_SIZE   = 24;
    private static final int TYPE_OFFSET   = 4;
    private static final int NUM_OFFSET    = 8;
    private static final int SIZE_OFFSET   = 12;
    private static final int TS_OFFSET     = 16;
    private static final int MILLIS_OFFSET = 20;
    private static final int SHIFT_OFFSET  = 22;

    private final byte[] buf = new byte[HEADER_SIZE];
    private final PCK_TYPE type;
    private final int num;
    private final int size;
    private final Date timestamp;
    private final int millis;
    private final int shift;

    public DhavHeader(ByteBuffer recieved) {
        recieved.get(buf);
        checkIsDhavHeader(buf);
        // Masked to 0 to 255 so it can be compared with the unsigned DHAV_*_TYPE values.
        type = parseType(buf[TYPE_OFFSET] & 0xFF);
        num = BinaryUtils.parseLeInt(buf, NUM_OFFSET);
        size = parseSize(BinaryUtils.parseLeInt(buf, SIZE_OFFSET));
        timestamp = Timestamps.videoTimestamp(BinaryUtils.parseLeInt(buf, TS_OFFSET));
        millis = BinaryUtils.parseLeShort(buf, MILLIS_OFFSET);
        // Kept as a signed byte, so a stored value above 127 becomes negative.
        shift = buf[SHIFT_OFFSET];
    }

    public PCK_TYPE getPacketType() {
        return type;
    }

    public int getPacketNum() {
        return num;
    }

    public int getPacketSize() {
        return size;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public int getMillis() {
        return millis;
    }

    public int getShift() {
        return shift;
    }

    private static void checkIsDhavHeader(final byte[] buf) {
        if (!"DHAV".equals(new String(buf, 0, 4))) {
            // An all-0xFF first int marks end of video rather than a missing header.
            if (BinaryUtils.parseLeInt(buf, 0) == -1)
                throw new DhavMessageListener.EndOfVideoException();
            throw new DhavMessageListener.DhavHeaderNotFoundException();
        }
    }

    /**
     * Example: 1048 gives 1024. Exactly 24 gives 0, and anything below 24 is rejected.
     */
    private static int parseSize(int data) {
        if (data < HEADER_SIZE)
            throw new IllegalArgumentException(
                String.format("Wrong DHAV packet size %d in header", data));
        return data - HEADER_SIZE;
    }

    private static PCK_TYPE parseType(int data) {
        if (data == DHAV_AUDIO_TYPE) return PCK_TYPE.AUDIO;
        if (data == DHAV_IDR_TYPE) return PCK_TYPE.IDR;
        if (data == DHAV_NON_IDR_TYPE) return PCK_TYPE.NON_IDR;
        if (data == DHAV_METADATA_TYPE) return PCK_TYPE.METADATA;
        throw new IllegalArgumentException(
            String.format("Wrong DHAV packet type 0x%02X in header", data));
    }
}
