/*
 * Checks the 8-byte header of each incoming buffer: a fixed magic value, then the payload length.
 * A frame with no payload becomes a keep-alive marker, and any other frame becomes a slice holding
 * only its payload. Messages that are not buffers pass through unchanged.
 */
package com.norteto.cms.plugin.tvt.protocol;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.CorruptedFrameException;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

public class TransportDecoder extends OneToOneDecoder {

    private static final int ONES = 0x31313131;

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        if (msg instanceof ChannelBuffer) {
            ChannelBuffer buf = (ChannelBuffer) msg;

            // The assertion runs only when assertions are enabled, but both header ints are read
            // as little-endian.
            assert buf.order().equals(ByteOrder.LITTLE_ENDIAN);

            if (buf.readableBytes() < 8) {
                throw new CorruptedFrameException("Corrupted TVT frame");
            }

            int magic = buf.readInt();

            if (magic != ONES) {
                throw new CorruptedFrameException(String.format("ONES expected, found: 0x%08X", magic));
            }

            // The left operand is read first, so the length is compared with the bytes after the
            // header. For example, with 20 readable bytes the field must equal 12.
            if (buf.readInt() != buf.readableBytes()) {
                throw new CorruptedFrameException("Corrupted TVT frame");
            }

            // A frame without payload is a keep-alive
            if (!buf.readable()) {
                return new KeepAliveMessage();
            }

            // The slice starts at the current reader index, after the header, and spans the whole
            // payload.
            return buf.slice();
        }

        return msg;
    }

    public static class KeepAliveMessage {
    }
}
