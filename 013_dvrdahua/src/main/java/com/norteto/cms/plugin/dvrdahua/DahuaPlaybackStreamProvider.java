/*
 * Adapts one playback channel to the video-stream interface. start registers this channel's
 * listener with the shared playback controller and subscribes to video loss messages; decode feeds
 * packets to an H.264 decoder created on first use; and stop undoes both registrations and
 * disposes the decoder. initialize must run before start, because it creates the listener that
 * start registers.
 */
package com.norteto.cms.plugin.dvrdahua;

import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.cms.plugin.dvrdahua.net.DahuaMessageListener;
import com.norteto.cms.plugin.dvrdahua.net.DahuaSocketManager;
import com.norteto.cms.plugin.dvrdahua.protocol.DahuaConsts;
import com.norteto.cms.plugin.dvrdahua.protocol.playback.PlaybackStream;
import com.norteto.codec.api.Codecs;
import com.norteto.codec.api.Decoder;
import com.norteto.util.net.BinaryUtils;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

/**
 * An individual {@link VideoStreamProvider} implementation for Dahua playback. It registers its listener with the
 * common {@link DahuaPlaybackControlProvider}. The channel number kept here is 0-based whereas the channel byte in
 * incoming video loss messages is 1-based, so it is translated when processing them.
 */
class DahuaPlaybackStreamProvider implements VideoStreamProvider, DahuaMessageListener {

    private final int channel;
    private final DahuaPlaybackControlProvider control;
    private final DahuaSocketManager dsm;
    private VideoStreamCallback callback;
    private PlaybackStream.PlaybackStreamListener listener;
    private Decoder codec;

    DahuaPlaybackStreamProvider(DahuaPlaybackControlProvider control, DahuaSocketManager dsm, int channel) {
        this.channel = channel;
        this.control = control;
        this.dsm = dsm;
    }

    @Override
    public void initialize(VideoStreamCallback videoStreamCallback) {
        callback = videoStreamCallback;
        listener = new PlaybackStream.PlaybackStreamListener(videoStreamCallback);
    }

    @Override
    public String getCodecName() {
        return "h264";
    }

    @Override
    public void setPreferredResolution(int width, int height) {
    }

    @Override
    public void start() {
        control.addListener(channel, listener);
        dsm.getConnectionChannel().addMessageListener(this);
    }

    @Override
    public void stop() {
        control.removeListener(channel, listener);
        dsm.getConnectionChannel().removeMessageListener(this);
        // Disposing here means the next decode after a restart creates a fresh decoder.
        if (codec != null){
            codec.dispose();
            codec = null;
        }
    }

    @Override
    public boolean decode(byte[] bytes, BufferedImage bi) {
        if (codec == null){
            codec = Codecs.newDecoder(getCodecName());
        }
        return codec.consumePacket(bytes, bi);
    }

    @Override
    public boolean doesMatterMe(int type) {
        // Matches the message type against the first four bytes of the video-loss constant, read
        // as a little-endian int.
        return type == BinaryUtils.parseLeInt(DahuaConsts.PB_VIDEOLOSS_TYPE, 0);
    }

    @Override
    public void handleMessage(ByteBuffer buffer) {
        // Only the first payload byte is read; for channel 0, a byte of 1 ends the stream.
        byte ch = buffer.get();
        if (ch == (byte)(channel + 1))
            callback.endOfStream();
    }
}
