/*
 * Turns framed RawFrame messages into complete video frames with timestamps and hands them to the
 * playback provider. Pack headers update a clock reference from their system clock field. Video
 * packets add payload slices to a list until a packet whose last header byte is below 251 closes
 * the frame. The clock and the slice list belong to the instance, so one instance serves one
 * channel and must see packets in stream order. Each message, decoded or not, is then passed
 * further upstream while the channel is connected.
 */
package com.norteto.cms.plugin.hikvision.protocol;

import com.norteto.cms.plugin.hikvision.HikvisionPlaybackControlProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decoder to extract video from logical layer packet.
 */
public class StreamPackDecoder extends SimpleChannelUpstreamHandler {
	
	private static final Logger log = LoggerFactory.getLogger(StreamPackDecoder.class);
	
	//HIKVISION's STREAM MAP NUMBERS CODES
	private static final int STREAM_PACK_HEADER = 0x000001BA;
	private static final int ELEMENTARY_STREAM_VIDEO = 0x000001E0;

	private final String channelId;
	private final HikvisionPlaybackControlProvider providerPb;	
	/**
	 * Slices of the frame being assembled, in arrival order; lengthPayloads is their summed size,
	 * and both are reset together.
	 */
	private final List<byte[]> payloads = new ArrayList<byte[]>();
	private int lengthPayloads = 0;
	
	private final SystemClockReference clock;
	
	public StreamPackDecoder(String channelId, HikvisionPlaybackControlProvider providerPb) {
		this.channelId = channelId;
		this.providerPb = providerPb;
		// Created last because the SystemClockReference constructor reads providerPb.
		clock = new SystemClockReference();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) 
	throws Exception {
		byte[] val = null;
		int streamId, payloadSize, headerDataLength;
		if (e.getMessage() instanceof RawFrame) {
			ChannelBuffer buffer = ((RawFrame) e.getMessage()).getBuffer();
			switch (buffer.readInt()) {
			case ELEMENTARY_STREAM_VIDEO: // video frame
				// payloadSize counts 2 bytes of flags, 1 length byte, the header data and the
				// payload, so 1000 with a header data length of 5 leaves a 992-byte payload.
				payloadSize = buffer.readUnsignedShort();
				buffer.skipBytes(2);
				val = new byte[1];
				buffer.readBytes(val);
				headerDataLength = val[0] & 0xFF;
				int payloadLength = payloadSize - (3 + headerDataLength);
				// A malformed packet is logged and dropped without touching the collected slices,
				// but the message is still forwarded below.
				if (headerDataLength < 1 || payloadLength < 0
						|| buffer.readableBytes() < headerDataLength + payloadLength) {
					log.warn("invalid video packet: payload size {}, header data length {}", 
							payloadSize, headerDataLength);
					break;
				}
				// Stops before the final header data byte, which becomes streamId.
				buffer.skipBytes(headerDataLength - 1);
				buffer.readBytes(val);
				streamId = val[0] & 0xFF;
				byte[] payload = buffer.readBytes(payloadLength).array();				
				payloads.add(payload);
				lengthPayloads += payload.length;
				// payloads are collected until the last part of the frame arrives
				if (streamId < 251) {
					byte[] frameData = new byte[lengthPayloads];
					int position = 0;
					for (byte[] element : payloads) {
						System.arraycopy(element, 0, frameData, position, element.length);
						position += element.length;
					}
					payloads.clear();
					lengthPayloads = 0; 
					providerPb.frameReceived(channelId, frameData, clock.getTimestamp());
				}
				break;
			case STREAM_PACK_HEADER: // SystemClockReference decoding
				// readInt already consumed the start code, so these are the 6 clock bytes that
				// follow it.
				ChannelBuffer clockBuffer = buffer.readBytes(6);
				clock.setClock(readSystemClock(clockBuffer));
				break;
			}
		}
		if (ctx.getChannel().isConnected()) {
			ctx.sendUpstream(e);			
		}
	}
	
	/**
	 * Computes the system clock reference in milliseconds from the hikvision timestamp
	 * 
	 * @param buffer Buffer containing 6 bytes for hikvision timestamp.
	 * @return System clock reference in milliseconds.
	 */
	private long readSystemClock(ChannelBuffer buffer) {
		// Joins 33 bits: 5 from byte 0 (skipping indices 0, 1 and 5), all of byte 1, 7 of byte 2
		// (skipping index 5), all of byte 3 and the top 5 of byte 4; byte 5 adds nothing. Dividing
		// by 90 turns 90 kHz ticks into milliseconds, so 900000 gives 10000.
		byte[] bytes = buffer.array();
		StringBuilder clockval = new StringBuilder();
		String binaryNumber;
		for (int i = 0; i < bytes.length; i++) {
			binaryNumber = String.format("%8s", Integer.toBinaryString(bytes[i] & 0xFF)).replace(' ', '0');
			switch (i) {
			case 0:
				clockval.append(binaryNumber.substring(2, 5));
				clockval.append(binaryNumber.substring(6, 8));
				break;
			case 1:
				clockval.append(binaryNumber);
				break;
			case 2:
				clockval.append(binaryNumber.substring(0, 5));
				clockval.append(binaryNumber.substring(6, 8));
				break;
			case 3:
				clockval.append(binaryNumber);
				break;
			case 4:
				clockval.append(binaryNumber.substring(0, 5));
				break;
			}
		}
		return Long.parseLong(clockval.toString(), 2) / 90L;

	}
	
	/**
	 * Represent a raw frame of an RTP packet from hikvisionDevice.
	 */
	public static class RawFrame {

		/**
		 * Holds one whole packet, starting with its 4-byte start code.
		 */
		private final ChannelBuffer buffer;

		/**
		 * RawFrame constructor
		 * 
		 * @param buffer
		 *            Raw frame in a buffer.
		 */
		public RawFrame(ChannelBuffer buffer) {
			this.buffer = buffer;
		}

		/**
		 * Gets the inner buffer.
		 * 
		 * @return Buffer with the raw frame.
		 */
		public ChannelBuffer getBuffer() {
			return buffer;
		}
	}	
	
	/**
	 * System clock reference to calculate the timestamp of the frame.
	 */
	private class SystemClockReference {

		/**
		 * time is the last timestamp handed out in milliseconds, starting at the provider date;
		 * previuos and following are the two latest clock values, -1 until set.
		 */
		private long time;
		private long previuos;
		private long following;
		
		private SystemClockReference() {
			time = providerPb.getDate().getTime();
			previuos = -1L;
			following = -1L;
		}
		
		public void setClock(long newfollowing) {
			previuos = following;
			following = newfollowing;			
		}
		
		/**
		 * Each call adds the gap between the two latest clock values, so clocks of 1000 and 1040
		 * advance time by 40 on every frame until a new header arrives. Until two headers have
		 * been seen, the start time is returned unchanged.
		 */
		public Date getTimestamp() {				
			if (previuos < 0L) {
				time = time + 0L;
			} else {
				long distance = following - previuos; 
				time = time + distance;
			}
			return new Date(time);
		}
		
	}
}
