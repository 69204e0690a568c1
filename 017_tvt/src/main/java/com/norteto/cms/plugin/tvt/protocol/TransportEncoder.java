/*
 * Prefixes each outgoing buffer with the 8-byte leader that TransportDecoder checks, four '1'
 * bytes and the payload length, copying both into one new buffer.
 */
package com.norteto.cms.plugin.tvt.protocol;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

public class TransportEncoder extends OneToOneEncoder {

    static final byte ONES[] = {0x31, 0x31, 0x31, 0x31};

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        if (msg instanceof ChannelBuffer) {
            ChannelBuffer buf = (ChannelBuffer) msg;

            ChannelBuffer leader = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, 8);
            leader.writeBytes(ONES); // UTF-8 string 1111
            // Counts only the payload, so a 32-byte PTZ body writes 32 here and becomes a 40-byte
            // frame.
            leader.writeInt(buf.readableBytes()); // Int with content len

            return ChannelBuffers.copiedBuffer(leader, buf);
        }

        return msg;
    }
}
