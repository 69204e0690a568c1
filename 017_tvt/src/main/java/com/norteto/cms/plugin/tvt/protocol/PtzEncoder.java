/*
 * Turns a PtzMessage into a fixed 32-byte little-endian PTZ sub command and passes every other
 * message through unchanged. The body is a 16-byte header (sub command, eight zero bytes, length)
 * followed by four ints taken from the message, and the plain ChannelBuffer result is framed
 * further down the pipeline.
 */
package com.norteto.cms.plugin.tvt.protocol;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

public class PtzEncoder extends OneToOneEncoder {

    private static final int PTZ_SUBCMD = 0x00000702;
    private static final int LEN = 32;

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        if (msg instanceof PtzMessage) {
            PtzMessage m = (PtzMessage) msg;

            ChannelBuffer buf = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, LEN);
            buf.writeInt(PTZ_SUBCMD); // Sub command type
            buf.writeBytes(new byte[8]); // argument1
            // 0x10 is the 16 bytes that follow this header, four ints, so 16 + 16 = LEN.
            buf.writeInt(0x00000010); // argument2
            buf.writeInt(m.getCamera()); // Channel
            // Write order is camera, speed, direction, command, while the constructor takes
            // camera, direction, speed, command.
            buf.writeInt(m.getSpeed()); // HDirection
            buf.writeInt(m.getDirection()); // VDirection
            buf.writeInt(m.getCommand()); // Command to executor
            return buf;
        }

        return msg;
    }

    public static class PtzMessage {

        private final int camera;
        private final int direction;
        private final int speed;
        private final int command;

        public PtzMessage(int camera, int direction, int speed, int command) {
            this.camera = camera;
            this.direction = direction;
            this.speed = speed;
            this.command = command;
        }

        public int getDirection() {
            return direction;
        }

        public int getSpeed() {
            return speed;
        }

        public int getCamera() {
            return camera;
        }

        public int getCommand() {
            return command;
        }
    }
}
