/*
 * Turns status-bitmask events into one event per changed bit. For a TvtEvent message it reads two
 * ints from the buffer and ignores the first. It compares the second with the last mask stored for
 * that event type, then calls the inherited sendEvent for each bit that flipped. Any other message
 * is passed upstream. The three last-status fields are per-instance state that starts at zero.
 */
package com.norteto.cms.plugin.tvt.protocol;

import com.norteto.cms.device.spi.SourceType;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;

/**
 * Same as TvtEventDecoder but implements old (pre uptodate) protocol.
 *
 */
public class OldTvtEventDecoder extends TvtEventDecoder {

    /**
     * Each field keeps the previous mask for its event type; because they start at 0, the first
     * message reports every set bit as newly on.
     */
    private int lastMotionStatus = 0;
    private int lastConnectionStatus = 0;
    private int lastInputStatus = 0;

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {

        if (e.getMessage() instanceof TvtEvent) {

            EventType type = ((TvtEvent) e.getMessage()).getEventType();
            ChannelBuffer buf = ((TvtEvent) e.getMessage()).getBuf();

            @SuppressWarnings("unused")
            int rt = buf.readInt(); // not used
            int data1 = buf.readInt();

            switch (type) {
            case MOTION:
                // Motion and input pass null for bitOff, so only 0-to-1 transitions raise events;
                // video loss reports both directions.
                parseBits(lastMotionStatus, data1, SourceType.CHANNEL, "MOTION_START", null);
                lastMotionStatus = data1;
                break;
            case VIDEOLOSS:
                parseBits(lastConnectionStatus, data1, SourceType.CHANNEL, "VIDEOLOSS_START", "VIDEOLOSS_END");
                lastConnectionStatus = data1;
                break;
            case INPUT:
                parseBits(lastInputStatus, data1, SourceType.SENSOR, "INPUT_START", null);
                lastInputStatus = data1;
                break;
            default:
                break;
            }

        } else {
            ctx.sendUpstream(e);
        }
    }

    /**
     * Walks all 32 bit positions and uses the bit index as the source number; e.g. before=0b0101,
     * after=0b0110 raises bitOn for index 1 and, if bitOff is non-null, bitOff for index 0.
     */
    private void parseBits(int before, int after, SourceType type, String bitOn, String bitOff) {
        for (int i = 0; i < Integer.SIZE; i++) {
            int bitBefore = (before >> i) & 0x1;
            int bitAfter = (after >> i) & 0x1;

            if (bitBefore != bitAfter) {
                if (bitOn != null && bitAfter == 1) {
                    sendEvent(type, i, bitOn);
                }
                if (bitOff != null && bitAfter == 0) {
                    sendEvent(type, i, bitOff);
                }
            }
        }
    }

}
