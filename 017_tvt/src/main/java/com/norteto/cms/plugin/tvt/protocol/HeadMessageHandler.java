/*
 * Recognises the device's 64-byte head block at the start of a buffer and replaces it with a
 * HeadMessage; messages that are not buffers pass through untouched.
 */
package com.norteto.cms.plugin.tvt.protocol;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.CorruptedFrameException;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

public class HeadMessageHandler extends OneToOneDecoder {

    private final static int HEAD = 0x64616568; // head
    private final static int HEAD_LENGTH = 64;

    public static class HeadMessage {
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {

        if (msg instanceof ChannelBuffer) {
            final ChannelBuffer buf = (ChannelBuffer) msg;

            // Checked only when assertions are enabled; readInt below relies on little-endian
            // order to match HEAD.
            assert buf.order().equals(ByteOrder.LITTLE_ENDIAN);

            // With fewer than 4 bytes this returns null, so nothing is sent upstream for this
            // buffer.
            if (buf.readableBytes() < 4) {
                return null;
            }

            // magic number
            buf.markReaderIndex();
            // The mark and reset make this a peek, so the reader index is back at the start for
            // the length check and the skip.
            final int magic = buf.readInt();
            buf.resetReaderIndex();

            if (magic != HEAD) {
                throw new CorruptedFrameException(String.format("HEAD expected, found: 0x%08X", magic));
            }

            // The magic matched but the block is incomplete: again null, and nothing is forwarded.
            if (buf.readableBytes() < HEAD_LENGTH) {
                return null;
            }

            // The whole 64-byte block, magic included, is consumed; its contents are not examined.
            buf.skipBytes(HEAD_LENGTH);

            return new HeadMessage();
        } else {
            return msg;
        }

    }

}
