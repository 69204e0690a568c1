/*
 * The first downstream encoder for playback commands. A PlaybackOpen becomes a 96-byte big-endian
 * buffer wrapped in an HttpRequestCommand, so it goes out as an HTTP request body. A
 * PlaybackStart, written by CommandFilterDecoder when the playback response arrives, first adds
 * length-based framing and RecoverCompletePacket upstream and starts keep-alive. Like every
 * PlaybackCommand, it is then encoded as a 36-byte raw buffer. Other messages pass through
 * unchanged.
 */
package com.norteto.cms.plugin.hikvision.protocol;

import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

public class PlaybackStreamCommandEncoder extends OneToOneEncoder {
	private final KeepAlive keepAlive;
	
	private static final int OPEN = 196866;
	private static final int START = 196867;
	private static final int PAUSE = 196871;
	private static final int PLAY = 196872;
	private static final int KEEP_ALIVE = 196873;
	private static final int LEN_COMMAND_OPEN = 96;
	private static final int LEN_COMMAND = 36;
	
	public PlaybackStreamCommandEncoder(KeepAlive keepAlive) {
		this.keepAlive = keepAlive;
	}
	
	
	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg)	throws Exception {
		if (msg instanceof PlaybackOpen) {
			PlaybackOpen playback = (PlaybackOpen) msg;
			
			// The layout fills exactly 96 bytes: 4 length, 8 zero, 4 command, 16 zero, 4 stream
			// id, 24 for the start date, 24 for the end date and 12 zero.
			ChannelBuffer buffer = ChannelBuffers.buffer(ByteOrder.BIG_ENDIAN, LEN_COMMAND_OPEN);
			buffer.writeInt(LEN_COMMAND_OPEN); // len command
			buffer.writeZero(8); // zero for 8 bytes
			buffer.writeInt(OPEN); // OPEN command
			buffer.writeZero(16); // zero 16 bytes
			buffer.writeInt(playback.getStreamId()); // stream id
			
			// Start date
			buffer.writeInt(playback.getDateStart().get(Calendar.YEAR));
			// Calendar months are zero-based, so March is read as 2 and written as 3.
			buffer.writeInt(playback.getDateStart().get(Calendar.MONTH) +1);
			buffer.writeInt(playback.getDateStart().get(Calendar.DAY_OF_MONTH));
			buffer.writeInt(playback.getDateStart().get(Calendar.HOUR_OF_DAY));
			buffer.writeInt(playback.getDateStart().get(Calendar.MINUTE));
			buffer.writeInt(playback.getDateStart().get(Calendar.SECOND));
			
			// finish date
			buffer.writeInt(playback.getDateEnd().get(Calendar.YEAR));
			buffer.writeInt(playback.getDateEnd().get(Calendar.MONTH) +1);
			buffer.writeInt(playback.getDateEnd().get(Calendar.DAY_OF_MONTH));
			buffer.writeInt(playback.getDateEnd().get(Calendar.HOUR_OF_DAY));
			buffer.writeInt(playback.getDateEnd().get(Calendar.MINUTE));
			buffer.writeInt(playback.getDateEnd().get(Calendar.SECOND));
			
			buffer.writeZero(12); // zero 12 bytes
			
			return new HttpRequestEncoder.HttpRequestCommand(buffer);
		} else if (msg instanceof PlaybackStart) {
			/*
			 * Add the stream framing decoders and start the keep alive; the
			 * command then flows on as a PlaybackCommand to be encoded
			 */
			ctx.getPipeline().addFirst("lenght.framer.decoder", new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, -4, 0));
			// Needs "command.filter.decoder" to be present, which HttpAuthenticationHandler adds;
			// Netty's addAfter throws if it is missing.
			ctx.getPipeline().addAfter("command.filter.decoder", "recover.complete.packet", new RecoverCompletePacket());
			
			// Starts keep-alive on this channel; later PlaybackStart writes only swap the channel
			// in KeepAlive.
			keepAlive.start(channel);
		}
		
		// A separate if, not an else-if, so a PlaybackStart, after the steps above, is also
		// encoded here as a command buffer.
		if (msg instanceof PlaybackCommand) {
			PlaybackCommand command = (PlaybackCommand) msg;
			
			return command.getCommand();
		}

		return msg;
	}
	
	public static class PlaybackCommand {
		private int command;
		
		public PlaybackCommand(int command) {
			this.command = command;
		}
		
		public ChannelBuffer getCommand() {
			// 4 length, 8 zero, 4 command and 20 zero bytes make exactly 36, matching LEN_COMMAND.
			ChannelBuffer buffer = ChannelBuffers.buffer(ByteOrder.BIG_ENDIAN, LEN_COMMAND);

			buffer.writeInt(LEN_COMMAND);
			buffer.writeZero(8);
			buffer.writeInt(command);
			buffer.writeZero(20);
			
			return buffer;
		}
	}
	
	public static class PlaybackOpen {
		private final int streamId;
		private final Date dateStart;
		private final Date dateEnd;
		
		public PlaybackOpen(int streamId, Date dateStart, Date dateEnd) {
			this.streamId = streamId;
			this.dateStart = dateStart;
			this.dateEnd = dateEnd;
		}
		
		public int getStreamId() {
			return streamId;			
		}
		
		public Calendar getDateStart() {
			// A GregorianCalendar uses the JVM's default time zone, so the fields sent are local
			// wall-clock values of the dates.
			Calendar c = new GregorianCalendar();
			c.setTime(dateStart);
			
			return c;
		}
		
		public Calendar getDateEnd() {
			Calendar c = new GregorianCalendar();
			c.setTime(dateEnd);
			
			return c;
		}
	}
	
	public static class PlaybackStart extends PlaybackCommand {
		public PlaybackStart() {
			super(START);
		}
	}
	
	public static class PlaybackPause extends PlaybackCommand {
		public PlaybackPause() {
			super(PAUSE);
		}
	}
	
	public static class PlaybackPlay extends PlaybackCommand {
		public PlaybackPlay() {
			super(PLAY);
		}
	}
	
	public static class PlaybackKeepAlive extends PlaybackCommand {
		public PlaybackKeepAlive() {
			super(KEEP_ALIVE);
		}
	}
}
