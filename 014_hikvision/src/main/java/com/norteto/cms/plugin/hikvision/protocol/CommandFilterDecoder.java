package com.norteto.cms.plugin.hikvision.protocol;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

/**
 * Passes video frames on and answers the playback response with a start command.
 * All other command are discarded
 */
public class CommandFilterDecoder extends OneToOneDecoder {
	private static final int VIDEO_FRAME = 20;
	private static final int RESPONSE_PLAYBACK = 687865856;
	
	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) {
		if (msg instanceof ChannelBuffer) {
			ChannelBuffer buffer = (ChannelBuffer) msg;
			
			if (buffer.readableBytes() < 8) {
				return msg; // Process in the next step
			}
			
			buffer.skipBytes(4); // skipping packet length
			
			// We are interested only in VIDEO_FRAME and RESPONSE_PLAYBACK
			// by default, all other command willn't proceed in the next step
			switch (buffer.readInt()) {
			case VIDEO_FRAME:
				return buffer;
			case RESPONSE_PLAYBACK:
				channel.write(new PlaybackStreamCommandEncoder.PlaybackStart());
			}
		}
		
		return null;
	}

}
