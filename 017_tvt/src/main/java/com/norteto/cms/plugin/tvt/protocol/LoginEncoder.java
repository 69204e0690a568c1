/*
 * Encodes a LoginMessage into a 136-byte little-endian frame that holds the username, password and
 * local host name in zero-padded fields; other outbound objects pass through.
 */
package com.norteto.cms.plugin.tvt.protocol;

import java.net.InetAddress;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

public class LoginEncoder extends OneToOneEncoder {

    private static final int LOGIN_SUBCMD = 0x0101;

    private static final int LEN = 136;

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {

        if (msg instanceof LoginMessage) {

            LoginMessage m = (LoginMessage) msg;

            ChannelBuffer buf = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, LEN);

            // Fixed ints and zero runs take 4 + 8 + 4 + 8 + 12 = 36 bytes and the three text
            // fields 0x24 + 0x24 + 0x1c = 100, reaching LEN = 136 only when each padded write
            // takes exactly its width.
            buf.writeInt(LOGIN_SUBCMD);
            buf.writeBytes(new byte[8]);
            buf.writeInt(0x78);
            buf.writeBytes(new byte[8]);
            TvtProtocolUtils.writeStringPadded(buf, m.getUsername(), (byte) 0, 0x24);
            TvtProtocolUtils.writeStringPadded(buf, m.getPassword(), (byte) 0, 0x24);
            // The host name is resolved on every login, and an UnknownHostException propagates out
            // of encode.
            TvtProtocolUtils.writeStringPadded(buf, InetAddress.getLocalHost().getHostName(), (byte) 0, 0x1c);
            buf.writeBytes(new byte[12]);

            return buf;
        }

        return msg;
    }

}
