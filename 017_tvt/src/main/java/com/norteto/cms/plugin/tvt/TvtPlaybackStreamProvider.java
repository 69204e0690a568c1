/*
 * Represents one recorded-playback channel to a viewer. start draws a fresh random video session
 * and registers with the playback control provider, which calls frameReceived for each due frame.
 * Each frame is forwarded to the callback and then acknowledged through pull with an increasing
 * counter. stop unregisters and disposes of the decoder.
 */
package com.norteto.cms.plugin.tvt;

import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.codec.api.Codecs;
import com.norteto.codec.api.Decoder;

import java.awt.image.BufferedImage;
import java.util.Date;
import java.util.Random;

public class TvtPlaybackStreamProvider implements VideoStreamProvider, TVTVideoSessionProvider {

    private final TvtPlaybackControlProvider pcp;
    private final int chIndex;
    private VideoStreamCallback callback;
    private Decoder codec;

    /**
     * Randomized once in the constructor and kept for the object's lifetime, while videoSession is
     * redrawn on each start.
     */
    private final byte[] chSession;
    private final byte[] videoSession;

    private int counter;

    public TvtPlaybackStreamProvider(TvtPlaybackControlProvider pcp, int chIndex) {
        this.chSession = new byte[16];
        this.videoSession = new byte[16];
        this.counter = 0;

        this.pcp = pcp;
        this.chIndex = chIndex;

        new Random().nextBytes(this.chSession);
    }

    @Override
    public void initialize(VideoStreamCallback callback) {
        this.callback = callback;
    }

    @Override
    public String getCodecName() {
        return "h264";
    }

    @Override
    public void setPreferredResolution(int width, int height) {
        // not used
    }

    @Override
    public void start() {
        new Random().nextBytes(this.videoSession);

        pcp.addListener(chIndex, this);
    }

    @Override
    public void stop() {
        pcp.removeListener(chIndex, this);
        if (codec != null) {
            codec.dispose();
            codec = null;
        }
    }

    @Override
    public boolean decode(byte[] packet, BufferedImage out) {
        if (codec == null) {
            // The decoder is created on the first packet and released in stop, so a restarted
            // stream gets a fresh one.
            codec = Codecs.newDecoder(getCodecName());
        }
        return codec.consumePacket(packet, out);
    }

    public void frameReceived(byte[] data, Date date) {
        callback.dataReceived(data, date);
        // Pre-increment means the first pull after ResetCounter sends 1.
        pcp.pull(chIndex, this.chSession, this.videoSession, ++counter);
    }

    public void ResetCounter() {
        this.counter = 0;
    }

    @Override
    public byte[] getChannelSession() {
        return this.chSession;
    }

    @Override
    public byte[] getVideoSession() {
        return this.videoSession;
    }
}
