package com.norteto.cms.plugin.hikvision.protocol;

import com.norteto.cms.plugin.hikvision.protocol.StreamPackDecoder.RawFrame;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

/**
 * Decodes the incoming byte buffer for one of the following RTP packets:
 * <ul>
 * <li>STREAM_PACK_HEADER</li>
 * <li>STREAM_MAP</li>
 * <li>ELEMENTARY_STREAM_VIDEO</li>
 * <li>ELEMENTARY_STREAM_AUDIO</li>
 * </ul>
 * It's the case when the packet is small and it fits within the TCP dimensions;
 * in many other case several TCP packets must be read to contain the whole packet.
 * 
 * @see FrameDecoder
 */
public class RecoverCompletePacket extends FrameDecoder {
	
	//HIKVISION's STREAM MAP NUMBERS CODES
	private static final int STREAM_PACK_HEADER = 0x000001BA;
	private static final int STREAM_MAP = 0x000001BC;
	private static final int MIN_HEAD_ELEMENTARY_STREAM = 0x000001bd;
	private static final int MAX_HEAD_ELEMENTARY_STREAM = 0x000001ef;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) 
			throws Exception {
		// The start code alone takes 4 bytes; with fewer, null tells FrameDecoder to wait for more
		// data.
		if (buffer.readableBytes() < 4)
			return null;
				
		int headerNum;		
		int packLen;
		int stuffingLength;
		
		// The mark lets every incomplete-packet branch rewind to the start code, so the next call
		// sees the same bytes again.
		buffer.markReaderIndex();
		headerNum = buffer.readInt();
		switch (headerNum) {

		case STREAM_PACK_HEADER:
			// These 10 bytes are the 9 skipped bytes plus the byte holding the stuffing length.
			if (buffer.readableBytes() >= 10) {
				buffer.skipBytes(9);  // system clock reference (6) + program mux rate (3)
				byte[] val = new byte[1];
				buffer.readBytes(val);
				String binaryNumber = String.format("%8s", Integer.toBinaryString(val[0] & 0xFF)).replace(' ', '0');
				// the last 3 bits hold the stuffing length
				stuffingLength = Integer.parseInt(binaryNumber.substring(binaryNumber.length() - 3),2);                
				if (stuffingLength > 0) {
					if (buffer.readableBytes() >= stuffingLength)
						buffer.readerIndex(buffer.readerIndex() - 14); // back to the start code
					else {
						buffer.resetReaderIndex();
						return null;
					}
				} else
					buffer.readerIndex(buffer.readerIndex() - 14);				
			} else {
				buffer.resetReaderIndex();
				return null;
			}    		
			// Frame is 14 header bytes plus the stuffing. For example, stuffingLength = 2 gives a 16-byte
			// frame.
			return new RawFrame(buffer.readBytes(stuffingLength + 14));
		case STREAM_MAP:
			packLen = 0;
			// The 2-byte length counts only the bytes after itself, so the whole packet is 6 +
			// packLen bytes.
			if (buffer.readableBytes() >= 2) {
				packLen = buffer.readUnsignedShort();							
				if (buffer.readableBytes() >= packLen) 
					buffer.readerIndex(buffer.readerIndex() - 6); // back to the start code
				else {
					buffer.resetReaderIndex();
					return null;
				}				
			} else {
				buffer.resetReaderIndex();
				return null;
			}			
			return new RawFrame(buffer.readBytes(6 + packLen));
		default:
			// One range test covers every start code from 0x1BD to 0x1EF, video and audio alike.
			if (headerNum >= MIN_HEAD_ELEMENTARY_STREAM 
					&& headerNum <= MAX_HEAD_ELEMENTARY_STREAM) {
				packLen = 0;
				if (buffer.readableBytes() >= 2) {
					packLen = buffer.readUnsignedShort();
					if (buffer.readableBytes() >= packLen)
						buffer.readerIndex(buffer.readerIndex() - 6); // back to the start code
					else {
						buffer.resetReaderIndex();
						return null;
					}				
				} else {
					buffer.resetReaderIndex();
					return null;
				}
				return new RawFrame(buffer.readBytes(6 + packLen));
			}
		}
		// Any other start code gets no framing. The 4 bytes already read stay consumed, and a copy
		// of them is returned.
		buffer.resetReaderIndex();
		return buffer.readBytes(4);
	}
	

}
