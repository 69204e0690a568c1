/*
 * Splits a multipart stream into its part bodies, one ByteBuf per part, using the Content-Length
 * header of each part. The state machine walks START, BOUNDARY, HEADERS and BODY, with switch
 * cases falling through; when input runs short it returns null and keeps state and length, so the
 * next call resumes at the same step. After each body it resets to START for the next part.
 */
package com.norteto.cms.plugin.hikvision.event.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.DecoderException;
import io.netty.util.CharsetUtil;

import java.util.List;

/**
 * Decodes the multipart mixed replace "events" stream
 * 
 * Sample content:
 * 
 * \r\n\r\n--boundary\r\n
 * Content-Type: xml\r\n
 * Content-Length: %s\r\n
 * \r\n
 * %s\r\n
 */
public class MultipartFrameDecoder extends ByteToMessageDecoder {

    private static final ByteBuf DASHES = Unpooled.copiedBuffer("--", CharsetUtil.US_ASCII);
    private static final ByteBuf CONTENT_LENGTH = Unpooled.copiedBuffer("Content-Length: ", CharsetUtil.US_ASCII);
    private static final byte LF = '\n';
    
    private enum State {
        START,
        BOUNDARY,
        HEADERS,
        BODY,
    }
    
    /**
     * Kept between calls because a part may arrive split across several reads.
     */
    private State state = State.START;
    /**
     * Zero means no Content-Length has been parsed yet for the current part.
     */
    private int length = 0;
    
    @Override
    protected final void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        Object obj = decode(ctx, in);
        if (obj != null) {
            out.add(obj);
        }
    }
    
    private Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
        switch (state) {
            case START:
                // Skips the CR and LF bytes that end the previous body and precede the next
                // boundary.
                while (in.isReadable() && (in.getByte(in.readerIndex()) == '\r' || in.getByte(in.readerIndex()) == LF)) {
                    in.skipBytes(1);
                }

                if (!in.isReadable(DASHES.readableBytes())) {
                    return null;
                }

                // Consumes the two dashes; any other bytes here mean the stream is not in the
                // expected format.
                if (!in.readSlice(DASHES.readableBytes()).equals(DASHES)) {
                    throw new DecoderException("boundary expected");
                }

                state = State.BOUNDARY;
            case BOUNDARY:
                // The rest of the boundary line is not checked, only skipped up to and including
                // its LF.
                int index = in.bytesBefore(LF);
                if (index == -1) {
                    return null;
                }
                
                in.readerIndex(in.readerIndex() + index + 1);
                state = State.HEADERS;
            case HEADERS:
                while (true) {
                    index = in.bytesBefore(LF);
                    if (index == -1) {
                        return null;
                    }

                    // Takes one header line including its line end; for "Content-Length: 512\r\n"
                    // the LF is at index 20, so the slice is 21 bytes.
                    ByteBuf header = in.readSlice(index + 1);
                    // Drops the trailing CR and LF, leaving "Content-Length: 512" (19 bytes), or
                    // nothing for the blank line that ends the headers.
                    header.writerIndex(header.writerIndex() - 2);

                    // Empty line
                    if (!header.isReadable()) {
                        break;
                    }

                    if (header.isReadable(CONTENT_LENGTH.readableBytes()) && header.readSlice(CONTENT_LENGTH.readableBytes()).equals(CONTENT_LENGTH)) {
                        // After the 16-byte prefix is read, the remaining "512" parses to 512; a
                        // non-numeric value throws NumberFormatException.
                        length = Integer.parseInt(header.toString(CharsetUtil.US_ASCII));
                    }
                }

                // A part whose headers carry no Content-Length, or a zero one, is rejected.
                if (length == 0) {
                    throw new DecoderException("content length not found");
                }

                state = State.BODY;
        }

        // Reached from the BODY case directly or by fall-through from HEADERS; waits until the
        // whole body is buffered.
        if (!in.isReadable(length)) {
            return null;
        }

        // A retained slice shares memory with the input buffer, so whatever handler receives it
        // must release it.
        ByteBuf message = in.readRetainedSlice(length);
        state = State.START;
        length = 0;
        return message;
    }    

}
