/*
 * Encodes a live-stream command into a 52-byte little-endian frame carrying two channel bitmasks
 * built from the current live-stream listeners. Every channel key registered in the
 * ChannelListenerSupport sets its bit in exactly one mask: High if any listener on it asks for
 * high quality, otherwise Standard. The masks are recomputed on each encode, so a command reflects
 * the listeners at the moment it is written.
 */
package com.norteto.cms.plugin.tvt.protocol;

import com.norteto.cms.device.skeleton.ChannelListenerSupport;
import com.norteto.cms.plugin.tvt.TvtVideoStreamProvider;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

public class LiveStreamCommandEncoder extends OneToOneEncoder {

    public static class LiveCommand {
        private final int command;

        public LiveCommand(int command) {
            this.command = command;
        }

        public int getCommand() {
            return command;
        }
    }

    /**
     * Values for LiveCommand; the encoder writes whatever int the command carries as the frame's
     * first field.
     */
    public static final int START = 0x201;
    public static final int CHANGE = 0x202;
    public static final int STOP = 0x203;

    private static final int LEN = 52;

    private final ChannelListenerSupport<Integer, TvtVideoStreamProvider> live;

    public LiveStreamCommandEncoder(ChannelListenerSupport<Integer, TvtVideoStreamProvider> live) {
        this.live = live;
    }

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {

        if (msg instanceof LiveCommand) {

            LiveCommand c = (LiveCommand) msg;

            // calculate high and standard quality
            // for each channel in mask
            int High = 0, Standard = 0;
            // Example: keys 0 and 2 with one high-quality listener on channel 2 give High = 0b100
            // = 4 and Standard = 0b001 = 1; a key with no listeners still counts as Standard.
            for (int i : live.getKeys()) {

                // set bit for this channel
                Standard |= (1 << i);

                // check for High quality users
                for (TvtVideoStreamProvider s : live.getListeners(i)) {
                    if (s.isHighQuality()) {
                        High |= (1 << i);
                        // unset Standard bit
                        Standard &= ~(1 << i);
                    }
                }
            }

            // The writes below take 4 + 8 + 4 + 4 + 4 + 4 + 4 + 20 = 52 bytes, exactly LEN,
            // filling the fixed buffer.
            ChannelBuffer buf = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, LEN);

            buf.writeInt(c.getCommand());
            buf.writeBytes(new byte[8]);
            buf.writeInt(0x24);
            buf.writeInt(0);
            buf.writeInt(High); // High quality mask
            buf.writeInt(0);
            buf.writeInt(Standard); // Standard quality mask
            buf.writeBytes(new byte[20]);

            return buf;
        }

        return msg;
    }

}
