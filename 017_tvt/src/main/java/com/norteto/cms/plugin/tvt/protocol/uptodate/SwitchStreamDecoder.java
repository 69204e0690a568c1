/*
 * Decides whether a SwitchStream reply carries backup or playback media. It reads the 16-byte
 * video session and the channel, then compares the session with those of the channel's backup
 * stream providers. A match yields a BackupFrame, otherwise a PlaybackFrame, both sliced to start
 * where SHFLDecoder expects its magic; other messages pass through.
 */
package com.norteto.cms.plugin.tvt.protocol.uptodate;

import com.norteto.cms.device.skeleton.ChannelListenerSupport;
import com.norteto.cms.plugin.tvt.TvtBackupStreamProvider;

import java.nio.ByteOrder;
import java.util.Arrays;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.CorruptedFrameException;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

public class SwitchStreamDecoder extends OneToOneDecoder {

    private final ChannelListenerSupport<Integer, TvtBackupStreamProvider> backup;

    public SwitchStreamDecoder(ChannelListenerSupport<Integer, TvtBackupStreamProvider> backup) {
        this.backup = backup;
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        if (msg instanceof SwitchStream) {
            ChannelBuffer buf = ((SwitchStream) msg).getBuf();
            assert buf.order().equals(ByteOrder.LITTLE_ENDIAN);

            // The 72 bytes cover the 52 skipped bytes, the 16-byte video session and 4 more
            // skipped bytes.
            if (buf.readableBytes() < 72) {
                throw new CorruptedFrameException("Corrupted Video frame playback");
            }

            byte[] videoSession = new byte[16];

            buf.skipBytes(12 + 16 + 8 + 16); // skipping session CH, disk, stream type
            buf.readBytes(videoSession, 0, 16);
            buf.skipBytes(4);

            if (buf.readableBytes() < 12) {
                throw new CorruptedFrameException("Corrupted Header SHFL");
            }

            buf.skipBytes(8); // skip version 4, stream info 4,

            int ch = buf.readInt();

            for (TvtBackupStreamProvider provider : backup.getListeners(ch)) {
                if (Arrays.equals(provider.getVideoSession(), videoSession)) {
                    // Stepping back 12 bytes undoes the 8 skipped bytes and the channel read, so
                    // the slice starts at the two ints that SHFLDecoder reads as magic and
                    // version. The first matching provider decides.
                    buf.readerIndex(buf.readerIndex() - 12);
                    return new SHFLDecoder.BackupFrame(buf.slice());
                }
            }

            // Reached when no provider's session matched, or the channel has no backup providers.
            buf.readerIndex(buf.readerIndex() - 12);
            return new SHFLDecoder.PlaybackFrame(buf.slice());
        } else {
            return msg;
        }
    }

    public static class SwitchStream {

        private final ChannelBuffer buf;

        public SwitchStream(ChannelBuffer buf) {
            this.buf = buf;
        }

        public ChannelBuffer getBuf() {
            return buf;
        }

    }
}
