/*
 * Reassembles large replies that the device splits into PACK fragments, each a 28-byte header
 * followed by a payload chunk. Buffers that do not begin with the PACK magic pass through
 * untouched. Fragments are grouped in a cache keyed by the header's command field: the first
 * fragment of a group fixes the total size, each payload is appended in arrival order, and the
 * joined buffer is released once the collected bytes reach that size. Groups left untouched for
 * two minutes expire from the cache together with their partial data.
 */
package com.norteto.cms.plugin.tvt.protocol;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.CorruptedFrameException;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackJoiner extends OneToOneDecoder {

    private final static int PACK = 0x4b434150; // PACK
    private static final int PACK_LENGTH = 28;

    private static final Logger log = LoggerFactory.getLogger(PackJoiner.class);

    protected class Pack {
        private final List<ChannelBuffer> parts = new ArrayList<ChannelBuffer>();
        /**
         * Bytes still expected; it goes negative if fragments carry more than the size set at
         * creation.
         */
        private int remaining;

        public Pack(int remaining) {
            this.remaining = remaining;
        }

        public int getRemaining() {
            return remaining;
        }

        public void add(ChannelBuffer buf) {
            parts.add(buf);
            remaining -= buf.readableBytes();
        }

        public ChannelBuffer build() {
            // Wraps the parts as one composite buffer in the order they were added, without
            // copying their content.
            return ChannelBuffers.wrappedBuffer(parts.toArray(new ChannelBuffer[0]));
        }
    }

    private final Cache<Integer, Pack> packs = CacheBuilder.newBuilder().expireAfterAccess(2, TimeUnit.MINUTES)
            .build();

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {

        if (msg instanceof ChannelBuffer) {
            final ChannelBuffer buf = (ChannelBuffer) msg;

            assert buf.order().equals(ByteOrder.LITTLE_ENDIAN);

            // A buffer too short to hold the magic is forwarded as is rather than treated as an
            // error.
            if (buf.readableBytes() < 4) {
                return buf;
            }

            // magic number
            if (buf.getInt(0) != PACK) {
                return buf;
            }

            // A PACK magic with less than a full header is corrupt, since the seven header ints
            // need 28 bytes.
            if (buf.readableBytes() < PACK_LENGTH) {
                throw new CorruptedFrameException("Corrupted PACK frame");
            }

            // magic number
            buf.skipBytes(4);

            int command = buf.readInt();
            int length = buf.readInt();
            int offset = buf.readInt();
            int pframe = buf.readInt();
            int clen = buf.readInt();
            // Only command, offset and clen affect joining; length and pframe are only logged.
            // Fragment order is not checked, so parts are joined in the order received.
            int unused = buf.readInt();

            // After the header, the rest of the buffer must be exactly clen bytes of payload.
            if (buf.readableBytes() != clen) {
                throw new CorruptedFrameException("Corrupted PACK frame");
            }

            log.trace("pack #{} -- fragment {}/{} -- bytes {}/{}", command, pframe, length, clen, offset);

            final int packSize = offset;
            // Guava's get with a loader returns the pending pack for this command or creates one;
            // the size comes from the offset field only on creation, so the offset values of later
            // fragments are ignored.
            Pack pack = packs.get(command, new Callable<Pack>() {

                @Override
                public Pack call() throws Exception {
                    return new Pack(packSize);
                }
            });

            // slice shares the readable payload without copying it.
            pack.add(buf.slice());

            // Example: a size of 1000 and chunks of 400, 400 and 200 leave 600, then 200, then 0;
            // the first two return null, so nothing goes upstream, and the third returns the
            // joined 1000 bytes.
            if (pack.getRemaining() < 0) {
                throw new CorruptedFrameException("Corrupted PACK frame");
            } else if (pack.getRemaining() > 0) {
                return null;
            } else {
                // The entry is removed before building so that the next fragment with this command
                // starts a new pack.
                packs.invalidate(command);

                return pack.build();
            }

        } else {
            return msg;
        }

    }
}
