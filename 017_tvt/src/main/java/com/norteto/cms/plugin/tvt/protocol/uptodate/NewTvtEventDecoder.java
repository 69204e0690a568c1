/*
 * Turns TvtEvent messages into channel events. It reads the channel number and a one-byte state
 * from the event body, then reports motion starts and video-loss starts and ends; other messages
 * go upstream.
 */
package com.norteto.cms.plugin.tvt.protocol.uptodate;

import com.norteto.cms.device.spi.SourceType;
import com.norteto.cms.plugin.tvt.protocol.TvtEventDecoder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;

public class NewTvtEventDecoder extends TvtEventDecoder {

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        if (e.getMessage() instanceof TvtEvent) {

            TvtEvent event = (TvtEvent) e.getMessage();
            EventType type = event.getEventType();
            ChannelBuffer buf = event.getBuf();

            int ch = buf.readInt();
            // Skipping 19 bytes lands on the state byte, 23 bytes into the body after the 4-byte
            // channel.
            buf.skipBytes(12 + 4 + 3);
            byte[] eventState = new byte[1];
            buf.readBytes(eventState); // event state
            byte state = eventState[0];

            switch (type) {
                case MOTION:
                    // A state of 1 means start, and motion end is never reported. Event types not
                    // handled below produce nothing and are not forwarded.
                    if (state == 1) {
                        sendEvent(SourceType.CHANNEL, String.valueOf(ch), "MOTION_START");
                    }
                    break;
                case VIDEOLOSS:
                    sendEvent(SourceType.CHANNEL, String.valueOf(ch), state == 1 ? "VIDEOLOSS_START" : "VIDEOLOSS_END");
                    break;
            }

        } else {
            ctx.sendUpstream(e);
        }
    }
}
