/*
 * A Netty upstream handler that consumes VideoFrame messages and passes every other message on
 * unchanged. It reads the whole body first and drops audio frames, then routes by stream id.
 * Backup frames go to every backup listener of the channel, and the end marker becomes
 * endOfStream. End markers on other streams are dropped. Playback frames go to the playback
 * control provider. Any other stream id is treated as live and goes to every live listener of the
 * channel and, when set, to the certifier.
 */
package com.norteto.cms.plugin.tvt.protocol;

import com.norteto.cms.device.skeleton.ChannelListenerSupport;
import com.norteto.cms.device.util.certifier.CertifierInfoProvider;
import com.norteto.cms.plugin.tvt.TvtBackupStreamProvider;
import com.norteto.cms.plugin.tvt.TvtPlaybackControlProvider;
import com.norteto.cms.plugin.tvt.TvtVideoStreamProvider;

import java.nio.ByteBuffer;
import java.util.Date;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Routes old-protocol video frames by stream id: live (0), playback (10) or backup (11). Body:
 * streamId, chIndex, frameType (0 P, 1 I, 2 audio, 0xFF end of stream), utcSec, millis, len, then
 * len bytes of Annex-B H.264.
 */
public class VideoFrameDecoder extends SimpleChannelUpstreamHandler {

    /**
     * Carries a buffer positioned at the first field of the frame body.
     */
    public static class VideoFrame {
        private final ChannelBuffer buf;

        public VideoFrame(ChannelBuffer buf) {
            this.buf = buf;
        }

        public ChannelBuffer getBuf() {
            return buf;
        }
    }

    private static final int AUDIO = 2;
    private static final int END = 0xFF;

    private final ChannelListenerSupport<Integer, TvtVideoStreamProvider> live;
    private final ChannelListenerSupport<Integer, TvtBackupStreamProvider> backup;
    private final TvtPlaybackControlProvider pcp;
    private final CertifierInfoProvider cip;

    public VideoFrameDecoder(ChannelListenerSupport<Integer, TvtVideoStreamProvider> live,
            ChannelListenerSupport<Integer, TvtBackupStreamProvider> backup, TvtPlaybackControlProvider pcp,
            CertifierInfoProvider cip) {
        this.live = live;
        this.backup = backup;
        this.pcp = pcp;
        this.cip = cip;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        if (!(e.getMessage() instanceof VideoFrame)) {
            ctx.sendUpstream(e);
            return;
        }
        ChannelBuffer buf = ((VideoFrame) e.getMessage()).getBuf();
        int streamId = buf.readInt();
        int ch = buf.readInt();
        int frameType = buf.readInt();
        // 1000L makes the multiplication long, so seconds beyond about 2.1 million do not overflow
        // int. For example, utcSec 100 with millis 250 gives 100250 ms.
        Date date = new Date(buf.readInt() * 1000L + buf.readInt());
        // The length field sizes the array and the payload is copied out, so the buffer is fully
        // read before any early return below.
        byte[] data = new byte[buf.readInt()];
        buf.readBytes(data);

        if (frameType == AUDIO) {
            return;
        }
        if (streamId == PlaybackStreamCommandEncoder.BACKUP) {
            for (TvtBackupStreamProvider p : backup.getListeners(ch)) {
                if (frameType == END) {
                    p.endOfStream();
                } else {
                    // Each listener gets its own ByteBuffer wrapper, with its own position, over
                    // the same shared array.
                    p.frameReceived(ByteBuffer.wrap(data), date);
                }
            }
        } else if (frameType == END) {
            return;
        } else if (streamId == PlaybackStreamCommandEncoder.PLAYBACK) {
            pcp.frameReceived(ch, data, date);
        } else {
            for (TvtVideoStreamProvider p : live.getListeners(ch)) {
                p.frameReceived(ByteBuffer.wrap(data), date);
            }
            if (cip != null) {
                cip.dataReceived(String.valueOf(ch), date);
            }
        }
    }
}
