/*
 * Rebuilds DHAV packets from one channel's byte stream, which arrives in chunks of any size, and
 * passes each finished video frame to a DhavListener. appendData drops chunks until one starts
 * with "DHAV". After that it alternates between filling a 24-byte header buffer and a payload
 * buffer sized from that header. Both buffers persist between calls, so one packet may span many
 * chunks. When a payload is full, packetCompleted skips audio and metadata, trims the payload,
 * checks for an H.264 start code and hands the listener a new buffer.
 */
package com.norteto.cms.plugin.dvrdahua.protocol;

import com.google.common.annotations.VisibleForTesting;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DahuaAudioVideo {
    private static final Logger log = LoggerFactory.getLogger(DahuaAudioVideo.class);
    private final DhavListener listener;
    /**
     * Set by the first chunk that starts with "DHAV" and never cleared afterwards.
     */
    private boolean synced = false;
    /**
     * Starts empty with nothing remaining, so the first loop pass in appendData allocates a fresh
     * header.
     */
    private ByteBuffer packet = ByteBuffer.allocate(0);
    private ByteBuffer header = ByteBuffer.allocate(0);
    private DhavHeader dhav;

    public interface DhavListener {
        void gotVideoFrame(DhavHeader dhav, ByteBuffer data);
    }

    public DahuaAudioVideo(final DhavListener listener) {
        this.listener = listener;
    }

    /**
     * Drops any partly filled header or payload, so the next loop pass begins a new 24-byte
     * header.
     */
    private void restore() {
        packet = ByteBuffer.allocate(0);
        header = ByteBuffer.allocate(0);
    }

    public void appendData(ByteBuffer buf) {
        // Before sync, a whole chunk is dropped unless its first bytes are "DHAV"; the chunk is
        // not searched for the marker.
        if (!this.synced) if (!startsWithDhav(buf)) {
            log.debug("Skipping video packet, waiting for sync");
            return;
        } else {
            log.debug("Video stream synchronized");
            this.synced = true;
        };
        // A chunk starting with "DHAV" is taken as the start of a new packet, so unfinished data
        // from before is discarded rather than merged into it.
        if (startsWithDhav(buf)) restore();
        while (buf.hasRemaining()) {
            if (!header.hasRemaining() && !packet.hasRemaining()) {
                // DHAV header is 24 bytes long
                header = ByteBuffer.allocate(24);
            }
            // When the header fills, it is flipped and parsed. Any DhavHeader exception leaves
            // appendData and loses the rest of the chunk.
            if (buf.hasRemaining() && header.hasRemaining()) {
                fillHeader(buf);
                if (!header.hasRemaining()) {
                    header.flip();
                    dhav = new DhavHeader(header);
                    // Example: a size field of 1048 gives a 1024-byte payload. A size of 0 leaves
                    // both buffers empty, so the next pass starts another header without emitting
                    // a frame.
                    packet = ByteBuffer.allocate(dhav.getPacketSize());
                }
            }
            if (buf.hasRemaining() && packet.hasRemaining()) {
                fillPacket(buf);
                if (!packet.hasRemaining()) {
                    packetCompleted();
                }
            }
        }
    }

    /**
     * Reads from index 0 of the backing array whatever buf's position is, so buf must be
     * array-backed with the chunk starting at index 0.
     */
    private boolean startsWithDhav(final ByteBuffer buf) {
        return buf.remaining() >= 4 && "DHAV".equals(new String(buf.array(), 0, 4));
    }

    /**
     * Copies only as many bytes as the header still needs, through a temporary array; put(src)
     * with a larger src would overflow.
     */
    private void fillHeader(ByteBuffer src) {
        if (header.remaining() < src.remaining()) {
            final byte[] dst = new byte[header.remaining()];
            src.get(dst);
            header.put(dst);
        } else {
            header.put(src);
        }
    }

    private void fillPacket(ByteBuffer src) {
        if (packet.remaining() < src.remaining()) {
            final byte[] dst = new byte[packet.remaining()];
            src.get(dst);
            packet.put(dst);
        } else {
            packet.put(src);
        }
    }

    private void packetCompleted() {
        if (DhavHeader.PCK_TYPE.AUDIO.equals(dhav.getPacketType()) ||
            DhavHeader.PCK_TYPE.METADATA.equals(dhav.getPacketType())) return;

        // Example: a 1024-byte payload with shift 8 yields a 1008-byte frame, starting at offset 8
        // and dropping the last 8 bytes.
        packet.position(dhav.getShift());
        packet.limit(packet.limit() - 8);
        final ByteBuffer frame = ByteBuffer.allocate(packet.remaining());
        frame.put(packet).flip();
        // If the check throws, the listener is skipped and the exception leaves appendData.
        // DhavMessageListener does not catch this exception.
        checkIsH264(frame);
        listener.gotVideoFrame(dhav, frame);
    }

    @VisibleForTesting
    ByteBuffer getHeader() {
        return header;
    }

    @VisibleForTesting
    ByteBuffer getPacket() {
        return packet;
    }

    /**
     * On a match, position and limit are reset so the listener gets the whole frame. A mismatch
     * logs the first 16 bytes and throws. A frame shorter than 4 bytes, or a mismatching one
     * shorter than 16, fails with BufferUnderflowException.
     */
    private void checkIsH264(final ByteBuffer buf) {
        byte[] magic = new byte[4];
        buf.get(magic);
        if (!Arrays.equals(magic, new byte[] {0x00, 0x00, 0x00, 0x01})) {
            log.info(String.format("H264 error in frame %08X fo type %s",
                                   dhav.getPacketNum(),
                                   dhav.getPacketType().name()));
            byte[] dumpBytes = new byte[12];
            buf.get(dumpBytes);
            log.info(String.format("%02X %02X %02X %02X %02X %02X %02X %02X "+
                                   " %02X %02X %02X %02X %02X %02X %02X %02X",
                                   magic[0], magic[1], magic[2], magic[3],
                                   dumpBytes[0], dumpBytes[1], dumpBytes[2], dumpBytes[3],
                                   dumpBytes[4], dumpBytes[5], dumpBytes[6], dumpBytes[7],
                                   dumpBytes[8], dumpBytes[9], dumpBytes[10],dumpBytes[11]
            ));
            throw new IllegalArgumentException("protocol error: h264 expected");
        }
        buf.position(0);
        buf.limit(buf.capacity());
    }
}
