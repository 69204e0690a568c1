/*
 * Encodes a LoginMessage into one fixed-size little-endian login packet on the outbound path, and
 * passes every other message through untouched.
 */
package com.norteto.cms.plugin.tvt.protocol.uptodate;

import com.norteto.cms.plugin.tvt.protocol.LoginMessage;
import com.norteto.cms.plugin.tvt.protocol.TvtProtocolUtils;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

public class NewLoginEncoder extends OneToOneEncoder {

    private static final int LOGIN_CMD = 0x01000004;
    private static final int LOGIN_SUBCMD = 0x00000101;
    private static final int LEN = 252;

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        if (msg instanceof LoginMessage) {
            LoginMessage loginMsg = (LoginMessage) msg;
            // Capacity is exactly 252 bytes. That is a 16-byte header (command, sub command, 4
            // zero bytes, body length) plus a 236-byte body: codepage 4, address 32, username 64,
            // password 64 and 72 trailing zeros. A fixed buffer cannot grow, so changing any field
            // size means changing LEN and the body length with it.
            ChannelBuffer buf = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, LEN);

            buf.writeInt(LOGIN_CMD);
            buf.writeInt(LOGIN_SUBCMD);
            buf.writeBytes(new byte[]{0, 0, 0, 0});
            buf.writeInt(236); // body length
            buf.writeInt(3); // codepage
            buf.writeBytes(new byte[32]); // internet address
            TvtProtocolUtils.writeStringPadded(buf, loginMsg.getUsername(), (byte) 0, 64); // username
            TvtProtocolUtils.writeStringPadded(buf, loginMsg.getPassword(), (byte) 0, 64); // password
            buf.writeBytes(new byte[72]);

            return buf;
        }
        return msg;
    }
}
