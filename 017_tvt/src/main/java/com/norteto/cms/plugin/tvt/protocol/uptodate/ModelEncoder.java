/*
 * Turns a ModelRequest into a 16-byte little-endian request that is only a header. Any other
 * message passes downstream unchanged, so other encoders in the same pipeline still get their own
 * messages.
 */
package com.norteto.cms.plugin.tvt.protocol.uptodate;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * Asks for the model and device name: header [0x01000004][0x302][0][0] without a body.
 */
public class ModelEncoder extends OneToOneEncoder {

    public static class ModelRequest {
    }

    private static final int CMD = 0x01000004;

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        if (msg instanceof ModelRequest) {
            // Four ints of four bytes each fill the 16-byte buffer exactly. The zero body length
            // tells the peer that no payload follows the header.
            ChannelBuffer buf = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, 16);
            buf.writeInt(CMD);
            buf.writeInt(CommandFilter.MODEL);
            buf.writeInt(0);
            buf.writeInt(0); // body length
            return buf;
        }
        return msg;
    }
}
