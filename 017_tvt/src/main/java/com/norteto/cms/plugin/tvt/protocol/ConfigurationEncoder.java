/*
 * Encodes two configuration requests into fixed-size little-endian frames and passes every other
 * outbound object through unchanged.
 */
package com.norteto.cms.plugin.tvt.protocol;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

public class ConfigurationEncoder extends OneToOneEncoder {

    public static class NetworkConfigurationMessage {
    }

    public static class SetApiPortMessage {
        private final int port;

        public SetApiPortMessage(int port) {
            this.port = port;
        }

        public int getPort() {
            return port;
        }
    }

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {

        if (msg instanceof NetworkConfigurationMessage) {
            // The 4-byte code plus 12 zero bytes fills the 16-byte buffer exactly; the buffer is
            // fixed-size, so writing past its capacity would throw IndexOutOfBoundsException.
            ChannelBuffer buf = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, 16);

            buf.writeInt(0x401);
            buf.writeBytes(new byte[12]);

            return buf;
        } else if (msg instanceof SetApiPortMessage) {

            int port = ((SetApiPortMessage) msg).getPort();

            // Layout is a 4-byte code, 8 zero bytes, 19 then 5 constant bytes, then the port as an
            // int: 4 + 8 + 19 + 5 + 4 = 40, matching the capacity.
            ChannelBuffer buf = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, 40);

            buf.writeInt(0x404);
            buf.writeBytes(new byte[8]);
            buf.writeBytes(new byte[] { 0x70, 0x09, 0, 0, 0x0c, 0, 0, 0, 1, 0, 0, 0, 3, 0, 0, 0, 4, 6, 1 });
            buf.writeBytes(new byte[] { 0, 4, 0, 4, 0 });
            // The full int is written little-endian, so port 8080 (0x1F90) becomes the bytes 90 1F
            // 00 00.
            buf.writeInt(port);

            return buf;
        }

        return msg;
    }

}
