/*
 * Serialises playback control commands into fixed 60-byte little-endian frames; any other message
 * is returned unchanged. Callers build a start, stop or pull command, each carrying a command code
 * and a stream id. encode first writes a common header holding the code, the constant 0x2c and the
 * stream id, followed by zero padding. It then overwrites fields specific to the command type at
 * absolute offsets.
 */
package com.norteto.cms.plugin.tvt.protocol;

import java.nio.ByteOrder;
import java.util.Date;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

public class PlaybackStreamCommandEncoder extends OneToOneEncoder {

    /**
     * Holds the fields every frame shares; the constructor is package-private, so only the nested
     * subclasses create instances.
     */
    private abstract static class PlaybackCommand {
        private final int command;
        private final int streamId;

        PlaybackCommand(int command, int streamId) {
            this.command = command;
            this.streamId = streamId;
        }

        public int getCommand() {
            return command;
        }

        public int getStreamId() {
            return streamId;
        }
    }

    public static class PlaybackStartCommand extends PlaybackCommand {
        private final int channelMask;
        private final int startDate;
        private final int endDate;

        /**
         * Dates become whole seconds since the epoch, truncated to int; e.g. 1500 ms gives 1.
         */
        public PlaybackStartCommand(int channelMask, Date start, Date end, int streamId) {
            super(START, streamId);

            this.channelMask = channelMask;
            this.startDate = (int) (start.getTime() / 1000);
            this.endDate = (int) (end.getTime() / 1000);
        }

        public int getChannelMask() {
            return channelMask;
        }

        public int getStartDate() {
            return startDate;
        }

        public int getEndDate() {
            return endDate;
        }
    }

    public static class PlaybackStopCommand extends PlaybackCommand {
        public PlaybackStopCommand(int streamId) {
            super(STOP, streamId);
        }
    }

    public static class PlaybackPullCommand extends PlaybackCommand {
        private final int counter;

        public PlaybackPullCommand(int counter, int streamId) {
            super(PULL, streamId);
            this.counter = counter;
        }

        public int getCounter() {
            return counter;
        }
    }

    /**
     * Command codes, written at offset 0 of each frame.
     */
    public static final int START = 0x502;
    public static final int STOP = 0x507;
    public static final int PULL = 0x50b;

    public static final int PLAYBACK = 0xa;
    public static final int BACKUP = 0xb;

    /**
     * The header writes fill exactly 4+8+4+4+4+36 = 60 bytes.
     */
    private static final int LEN = 60;

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {

        if (msg instanceof PlaybackCommand) {

            // The buffer has fixed capacity, so the extra fields below use setInt into the zeroed
            // tail instead of writing past its end.
            ChannelBuffer buf = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, LEN);

            buf.writeInt(((PlaybackCommand) msg).getCommand());
            buf.writeZero(8);
            // Sits at offset 12; the stream id follows at offset 20.
            buf.writeInt(0x2c);
            buf.writeZero(4);
            buf.writeInt(((PlaybackCommand) msg).getStreamId());
            buf.writeZero(36);

            if (msg instanceof PlaybackStartCommand) {

                PlaybackStartCommand s = (PlaybackStartCommand) msg;

                // Offsets 24, 40 and 44 all lie in the zero padding, which spans bytes 24 to 59.
                buf.setInt(0x18, s.getChannelMask()); // mask
                buf.setInt(0x28, s.getStartDate());
                buf.setInt(0x2c, s.getEndDate());

            } else if (msg instanceof PlaybackPullCommand) {

                PlaybackPullCommand s = (PlaybackPullCommand) msg;

                // The pull counter goes at offset 48, also inside the padding.
                buf.setInt(0x30, s.getCounter());

            }

            return buf;
        }

        // Non-command messages are returned as-is so that later handlers can deal with them.
        return msg;
    }

}
