/*
 * Reassembles packs that the device splits into fragments. Each incoming buffer holds one whole
 * fragment: magic, an all-ones length marker, a 24-byte header with pack id, total length,
 * fragment number and fragment length, then the data. Fragments are collected per pack id in a
 * cache. A complete pack is built into one buffer that starts with a plain magic-and-length
 * header, while other messages pass through unchanged.
 */
package com.norteto.cms.plugin.tvt.protocol.uptodate;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.norteto.cms.plugin.tvt.protocol.PackJoiner;

import java.nio.ByteOrder;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.CorruptedFrameException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplitPackJoiner extends PackJoiner {

    private static final Logger log = LoggerFactory.getLogger(SplitPackJoiner.class);
    private static final int MAGIC_NUM = 0x31313131;
    private static final int SPLIT_PACK = 0xffffffff;
    private static final int HEADER_LEN = 24;
    /**
     * Incomplete packs are keyed by pack id and dropped two minutes after their last access, so a
     * pack whose fragments stop arriving does not stay forever.
     */
    private final Cache<Integer, Pack> packs = CacheBuilder.newBuilder()
            .expireAfterAccess(2, TimeUnit.MINUTES)
            .build();

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        if (msg instanceof ChannelBuffer) {

            ChannelBuffer buffer = (ChannelBuffer) msg;
            assert buffer.order().equals(ByteOrder.LITTLE_ENDIAN);

            if (buffer.readableBytes() < 8) { // magic number and length
                return null;
            }

            buffer.markReaderIndex();
            int magic = buffer.readInt();
            // If the magic differs, the second int is never read; either way, the reset below
            // restores the original position.
            if (magic == MAGIC_NUM && buffer.readInt() == SPLIT_PACK) {
                if (buffer.readableBytes() < HEADER_LEN) {
                    throw new CorruptedFrameException("Corrupted Split PACK frame");
                }

                int packId = buffer.readInt();
                buffer.skipBytes(4);
                final int packLen = buffer.readInt();
                int fragNo = buffer.readInt();
                int fragLen = buffer.readInt();
                buffer.skipBytes(4);

                // The buffer must end exactly at the fragment's end. That holds when the upstream
                // frame decoder has cut it to 32 + fragLen bytes.
                if (buffer.readableBytes() != fragLen) {
                    throw new CorruptedFrameException("Corrupted Split PACK frame");
                }

                log.trace("pack #{} -- fragment {} -- bytes {}/{}", packId, fragNo, fragLen, packLen);

                Pack pack = this.packs.get(packId, new Callable<Pack>() {
                    @Override
                    public Pack call() throws Exception {
                        return new Pack(packLen + 8); // including magic number and pack len
                    }
                });

                // The synthetic header makes the rebuilt pack look like a plain frame of packLen
                // bytes, matching the extra 8 bytes counted when the pack was created.
                if (fragNo == 1) { // first packet, create a simple header containing only magic number (uint32) and dimension (uint32) data
                    ChannelBuffer header = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, 8);

                    header.writeInt(MAGIC_NUM);
                    header.writeInt(packLen);

                    pack.add(header);
                }

                pack.add(buffer.slice()); // using slice, otherwise a copy is created

                if (pack.getRemaining() < 0) {
                    throw new CorruptedFrameException("Corrupted Split PACK frame");
                }

                if (pack.getRemaining() > 0) {
                    return null;
                } else {
                    // Removing the entry lets a later pack with the same id start afresh.
                    this.packs.invalidate(packId);
                    return pack.build();
                }
            } else {
                buffer.resetReaderIndex();
                return buffer;
            }
        } else {
            return msg;
        }
    }
}
