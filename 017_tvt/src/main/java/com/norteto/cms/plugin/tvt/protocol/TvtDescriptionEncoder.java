/*
 * Turns a NameRequestMessage into the fixed 152-byte little-endian DVR name request. The marker
 * class has no fields, so every request is identical, and other messages pass through.
 */
package com.norteto.cms.plugin.tvt.protocol;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

public class TvtDescriptionEncoder extends OneToOneEncoder {

    public static final int DVRNAME = 0x00000403;
    private static final int LEN = 152;

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        if (msg instanceof NameRequestMessage) {
            NameRequestMessage m = (NameRequestMessage) msg;

            ChannelBuffer buf = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, LEN);
            buf.writeInt(DVRNAME); // Sub command type
            buf.writeBytes(new byte[8]); // args1
            // 136 is the bytes following this 16-byte header, 8 zeros, four single bytes and 124
            // zeros, so 16 + 136 = LEN.
            buf.writeInt(136); // args2
            buf.writeBytes(new byte[8]);
            buf.writeByte(3);
            buf.writeByte(1);
            buf.writeByte(0);
            buf.writeByte(0);
            buf.writeBytes(new byte[124]);
            return buf;
        }

        return msg;
    }

    public static class NameRequestMessage {
    }
}
