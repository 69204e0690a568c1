/*
 * A Netty encoder that turns a DescriptionRequest into the fixed-size little-endian request and
 * passes every other message unchanged. The username comes from the constructor, not from the
 * request.
 */
package com.norteto.cms.plugin.tvt.protocol.uptodate;

import com.norteto.cms.plugin.tvt.protocol.TvtProtocolUtils;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * Asks for the channels the user may see: header [0x01000004][0x301][0][64], then user[64].
 */
public class DescriptionEncoder extends OneToOneEncoder {

    /**
     * Carries no data; writing one to the channel produces the request.
     */
    public static class DescriptionRequest {
    }

    private static final int CMD = 0x01000004;
    /**
     * 16 header bytes plus the 64-byte user field, so the buffer is sized exactly.
     */
    private static final int LEN = 80;

    private final String username;

    public DescriptionEncoder(String username) {
        this.username = username;
    }

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        if (msg instanceof DescriptionRequest) {
            ChannelBuffer buf = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, LEN);
            buf.writeInt(CMD);
            buf.writeInt(CommandFilter.DESCRIPTION);
            buf.writeInt(0);
            buf.writeInt(64); // body length
            // The username goes into a 64-byte field with 0 as the pad byte.
            TvtProtocolUtils.writeStringPadded(buf, username, (byte) 0, 64);
            return buf;
        }
        return msg;
    }
}
