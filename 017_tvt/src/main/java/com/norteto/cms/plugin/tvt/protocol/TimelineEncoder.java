/*
 * Builds timeline queries in two wire layouts chosen by message class. A NewTimelineCommand
 * becomes a 100-byte request naming one channel. An OldTimelineCommand becomes a 60-byte request
 * with a different magic that gives the channel as both start and end of a range. Both send the
 * date range as whole seconds since the epoch, little-endian, and other messages pass through
 * unchanged.
 */
package com.norteto.cms.plugin.tvt.protocol;

import java.nio.ByteOrder;
import java.util.Date;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimelineEncoder extends OneToOneEncoder {

    private static final int CMD = 0x01000004;
    private static final int TIMELINE_SUBCMD = 0x00000801;
    private static final int EVENT_TYPE = 0x0001000F;
    private static final int TIMELINE_LEN = 100;
    public static final int TIMELINE = 0x00000501;
    private static final int LEN = 60;
    private final static Logger log = LoggerFactory.getLogger(TimelineEncoder.class);

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        if (msg instanceof NewTimelineCommand) {
            TimelineCommand tc = (NewTimelineCommand) msg;

            ChannelBuffer buf = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, TIMELINE_LEN);
            buf.writeInt(CMD); // Magic
            buf.writeInt(TIMELINE_SUBCMD); // Sub command type
            buf.writeBytes(new byte[4]); // Arguments1
            // 84 is the bytes after this 16-byte header, four ints plus 68 zeros, so 16 + 84 =
            // TIMELINE_LEN.
            buf.writeInt(84); // Arguments2 len
            // Milliseconds are divided down to seconds and cast to int; for example, 1500 ms
            // becomes 1, dropping the fraction.
            buf.writeInt((int) (tc.getDateFrom().getTime() / 1000)); // Start time in sec
            buf.writeInt((int) (tc.getDateTo().getTime() / 1000)); // End time in sec
            buf.writeInt(EVENT_TYPE); // Event Type
            buf.writeInt(tc.getChannel()); // Channel
            buf.writeBytes(new byte[68]); // zeros
            return buf;
        } else if (msg instanceof OldTimelineCommand) {
            TimelineCommand tc = (OldTimelineCommand) msg;
            
            ChannelBuffer buf = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, LEN);
            buf.writeInt(TIMELINE); // Magic            
            // LE
            buf.writeInt(0x00000000); // Sub command type            
            buf.writeInt(0x00000001); // Cmd

            // 44 is the bytes after this 16-byte header, eleven ints, so 16 + 44 = LEN of 60.
            buf.writeInt(0x00000000 + 44); // Payload len
            buf.writeInt(0x00000001); // Magic
            buf.writeInt(0x00000000); // Unknown

            // Start and end of the range are both the requested channel, so one query covers one
            // channel only.
            buf.writeInt(tc.getChannel()); // Start
            buf.writeInt(0x00000000); // Padding
            buf.writeInt(tc.getChannel()); // End
            buf.writeInt(0x00000000); // Padding

            buf.writeInt((int) (tc.getDateFrom().getTime() / 1000)); // Start time in sec
            buf.writeInt((int) (tc.getDateTo().getTime() / 1000)); // End time in sec
            buf.writeInt(0x00000000); // Padding
            buf.writeInt(0x00000000); // Padding
            buf.writeInt(0x00000000); // Padding

            return buf;
        }

        return msg;
    }

    /**
     * Private shared holder, so callers choose a layout only by creating one of the two public
     * subclasses, which encode tells apart with instanceof.
     */
    private static class TimelineCommand {

        private final int channel;
        private final Date from;
        private final Date to;

        public TimelineCommand(int channel, Date from, Date to) {
            this.channel = channel;
            this.from = from;
            this.to = to;
        }

        public int getChannel() {
            return channel;
        }

        public Date getDateFrom() {
            return from;
        }

        public Date getDateTo() {
            return to;
        }
    }

    public static class NewTimelineCommand extends TimelineCommand {
        public NewTimelineCommand(int channel, Date from, Date to) {
            super(channel, from, to);
        }
    }

    public static class OldTimelineCommand extends TimelineCommand {
        public OldTimelineCommand(int channel, Date from, Date to) {
            super(channel, from, to);
        }
    }
}
