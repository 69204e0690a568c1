/*
 * Parses one media frame and hands its payload to the target chosen by the message's wrapper
 * class. VideoFrame goes to the channel's live listeners, BackupFrame to its backup listeners, and
 * PlaybackFrame to the playback control provider. It reads magic and version, then a 60-byte
 * header, then an optional codec block, and copies frameLen bytes into a new ByteBuffer. Audio
 * frames are dropped, malformed headers raise CorruptedFrameException, and other message types
 * pass upstream.
 */
package com.norteto.cms.plugin.tvt.protocol.uptodate;

import com.norteto.cms.device.skeleton.ChannelListenerSupport;
import com.norteto.cms.plugin.tvt.TvtBackupStreamProvider;
import com.norteto.cms.plugin.tvt.TvtPlaybackControlProvider;
import com.norteto.cms.plugin.tvt.TvtVideoStreamProvider;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.frame.CorruptedFrameException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SHFLDecoder extends SimpleChannelUpstreamHandler {

    private static final Logger log = LoggerFactory.getLogger(SHFLDecoder.class);
    private static final int SHFL = 0x4c464853;
    private static final int SHFL_LEN = 60;
    /**
     * Offset, in 100-nanosecond units, from the device's time origin to the Java epoch.
     */
    private static final long EPOCH_INTERVAL = 116444736000000000L; // in 100-nanosecond
    private final ChannelListenerSupport<Integer, TvtVideoStreamProvider> live;
    private final ChannelListenerSupport<Integer, TvtBackupStreamProvider> backup;
    private final TvtPlaybackControlProvider pcp;

    public SHFLDecoder(ChannelListenerSupport<Integer, TvtVideoStreamProvider> live,
                       ChannelListenerSupport<Integer, TvtBackupStreamProvider> backup,
                       TvtPlaybackControlProvider pcp) {
        this.live = live;
        this.backup = backup;
        this.pcp = pcp;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        if (e.getMessage() instanceof SHFLFrame) {
            ChannelBuffer buf = ((SHFLFrame) e.getMessage()).getBuf();

            assert buf.order().equals(ByteOrder.LITTLE_ENDIAN);

            if (buf.readableBytes() < 8) {
                throw new CorruptedFrameException("Corrupted Video frame");
            }

            if (buf.readInt() != SHFL) {
                throw new CorruptedFrameException("Corrupted Header SHFL");
            }

            buf.skipBytes(4); // skipping version

            // The 60 bytes are: channel 4, skipped times 16, frame time 8, system time 8, frame
            // type 1, extra length 1, size 2, frame length 4 and 16 unknown bytes.
            if (buf.readableBytes() < SHFL_LEN) {
                throw new CorruptedFrameException("Corrupted Header SHFL");
            }

            int channel = buf.readInt();
            buf.skipBytes(4 + 4 + 8); // skip start and end channel time
            // For example, a raw value of EPOCH_INTERVAL + 20,000,000 becomes 2,000 ms after the
            // Java epoch.
            Date time = new Date((buf.readLong() - EPOCH_INTERVAL) / 10000); // convert 100-nanosecond to millis
            buf.skipBytes(8); // skipping system time

            byte frameType = buf.readByte();
            byte extraLen = buf.readByte();
            buf.skipBytes(2); // skipping video width and height

            int frameLen = buf.readInt();
            buf.skipBytes(16); // skipping unknown

            // Type 1 is audio; the frame is consumed and dropped without reaching any listener.
            if (frameType == 1) { // skipping audio frames
                return;
            }

            // The extra block is 4 unknown bytes, the 4-byte codec name and extraLen - 8 further
            // bytes. A codec other than H264 is only logged, and the frame is still delivered.
            if (extraLen > 0) {
                if (buf.readableBytes() < extraLen) {
                    throw new CorruptedFrameException("Corrupted Header SHFL");
                }

                buf.skipBytes(4); // skipping unknown

                byte[] str = new byte[4];

                buf.readBytes(str);
                String codec = new String(str);
                if (!codec.equals("H264")) {
                    log.warn("Unexpected codec string: {}", new String(str));
                }

                // skipping unknown, codec (already readed), and CodecSpecificData
                buf.skipBytes(extraLen - 8);
            }

            if (frameLen < 0 || buf.readableBytes() < frameLen) {
                throw new CorruptedFrameException("Corrupted Video frame");
            }

            // The payload is copied out, and flip sets position 0 and limit frameLen so it is read
            // from the start. All listeners of a channel receive the same ByteBuffer instance.
            ByteBuffer frame = ByteBuffer.allocate(frameLen);
            buf.readBytes(frame);
            frame.flip();

            if (e.getMessage() instanceof VideoFrame) {
                for (TvtVideoStreamProvider provider : live.getListeners(channel)) {
                    provider.frameReceived(frame, time);
                }
            } else if (e.getMessage() instanceof BackupFrame) {
                for (TvtBackupStreamProvider provider : backup.getListeners(channel)) {
                    // A frameLen of 0 passes the length checks above and reaches this point, where
                    // it becomes the backup's end-of-stream signal.
                    if (frameLen == 0) { // an empty frame ends a backup
                        provider.endOfStream();
                    } else {
                        provider.frameReceived(frame, time);
                    }
                }
            } else {
                // Any other SHFLFrame, such as PlaybackFrame, goes to the playback control
                // provider as the backing array of the copied payload.
                pcp.frameReceived(channel, frame.array(), time);
            }

        } else {
            ctx.sendUpstream(e);
        }
    }

    /**
     * Base wrapper for a raw frame buffer. Only the subclass type differs, and that type alone
     * decides where the payload is delivered.
     */
    private static class SHFLFrame {


        private final ChannelBuffer buf;

        public SHFLFrame(ChannelBuffer buf) {
            this.buf = buf;
        }

        public ChannelBuffer getBuf() {
            return buf;
        }

    }

    public static class VideoFrame extends SHFLFrame {

        public VideoFrame(ChannelBuffer buffer) {
            super(buffer);
        }

    }

    public static class BackupFrame extends SHFLFrame {

        public BackupFrame(ChannelBuffer buffer) {
            super(buffer);
        }

    }

    public static class PlaybackFrame extends SHFLFrame {

        public PlaybackFrame(ChannelBuffer buffer) {
            super(buffer);
        }

    }
}
