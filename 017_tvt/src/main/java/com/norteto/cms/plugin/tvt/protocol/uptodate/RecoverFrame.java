/*
 * Cuts a little-endian byte stream into frames for Netty's FrameDecoder. A frame starts with a
 * 4-byte marker and a 4-byte length. The length either counts the bytes that follow it or, when it
 * equals the split value, announces a 24-byte header holding the data length. Returning null
 * leaves the buffer rewound until more bytes arrive.
 */
package com.norteto.cms.plugin.tvt.protocol.uptodate;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

public class RecoverFrame extends FrameDecoder {

    private static final int MAGIC_NUM = 0x31313131;
    /**
     * As a signed int this is -1.
     */
    private static final int SPLIT_PACK = 0xffffffff;
    /**
     * Made up of 16 skipped bytes, a 4-byte data length and 4 more skipped bytes.
     */
    private static final int HEADER_LEN = 24;

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
        assert buffer.order().equals(ByteOrder.LITTLE_ENDIAN);

        if (buffer.readableBytes() < 8) { // magic number and length
            return null;
        }

        // Each incomplete case resets to this mark, so the next call re-reads the frame from its
        // start.
        buffer.markReaderIndex();
        int magic = buffer.readInt();
        if (magic == MAGIC_NUM) {
            int len = buffer.readInt();
            if (len == SPLIT_PACK) {
                if (buffer.readableBytes() < HEADER_LEN) {
                    buffer.resetReaderIndex();
                    return null;
                } else {
                    buffer.skipBytes(16);
                    int dataLen = buffer.readInt();
                    buffer.skipBytes(4);
                    if (buffer.readableBytes() < dataLen) {
                        buffer.resetReaderIndex();
                        return null;
                    } else {
                        buffer.resetReaderIndex();
                        // The frame spans the 8-byte prefix, the 24-byte header and the data, so a
                        // data length of 100 returns 132 bytes.
                        return buffer.readBytes(32 + dataLen);
                    }
                }
            } else {
                if (buffer.readableBytes() < len) {
                    buffer.resetReaderIndex();
                    return null;
                } else {
                    buffer.resetReaderIndex();
                    // A length of 20 returns 28 bytes, prefix included.
                    return buffer.readBytes(8 + len);
                }
            }
        } else {
            buffer.resetReaderIndex();
            // Input without the marker is passed on whole, not scanned for a later marker.
            return buffer.readBytes(buffer.readableBytes());
        }
    }
}
