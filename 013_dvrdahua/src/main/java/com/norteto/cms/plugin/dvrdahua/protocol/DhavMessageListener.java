/*
 * Takes live and playback video messages, strips their 24-byte message header and feeds the rest
 * to a DahuaAudioVideo for the channel number in the header's first byte. Each channel keeps its
 * own instance, so streams from different channels keep separate reassembly state. Finished frames
 * go to FrameListener tagged with their channel. A missing DHAV header is reported through
 * dhavNotFound, and the end of a stream is only logged.
 */
package com.norteto.cms.plugin.dvrdahua.protocol;

import com.google.common.collect.Maps;
import com.norteto.cms.plugin.dvrdahua.net.DahuaMessageListener;
import com.norteto.util.net.BinaryUtils;

import java.nio.ByteBuffer;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.norteto.cms.plugin.dvrdahua.protocol.DahuaConsts.*;

public class DhavMessageListener implements DahuaMessageListener {
    private static final Logger log = LoggerFactory.getLogger(DhavMessageListener.class);
    private final FrameListener frameListener;
    /**
     * Created on first use for each channel number; entries are never removed.
     */
    private final Map<Integer,DahuaAudioVideo> dhavs = Maps.newHashMap();

    public interface FrameListener {
        void gotVideoFrame(int channel, DhavHeader dhav, ByteBuffer data);
        void dhavNotFound(int channel);
    }

    public DhavMessageListener(final FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    @Override
    public boolean doesMatterMe(int type) {
        return type == BinaryUtils.parseLeInt(LIVE_FRAME_TYPE, 0) ||
               type == BinaryUtils.parseLeInt(PB_PCK_TYPE, 0);
    }

    @Override
    public void handleMessage(ByteBuffer recieved) {
        // Allocated as capacity minus 24, which assumes the buffer position starts at 0.
        final ByteBuffer data = ByteBuffer.allocate(recieved.capacity()-24);
        // A signed byte, so channel numbers of 0x80 and above become negative map keys.
        final byte channel = recieved.get();
        recieved.get(new byte[23]);
        data.put(recieved);
        data.flip();
        try {
            getDhav(channel).appendData(data);
        } catch (EndOfVideoException ex) {
            log.debug("End of video stream");
        } catch (DhavHeaderNotFoundException ex) {
            frameListener.dhavNotFound(channel);
        }
    }

    DahuaAudioVideo getDhav(final int channel) {
        if (!dhavs.containsKey(channel)) dhavs.put(channel, createDhav(channel));
        return dhavs.get(channel);
    }

    private DahuaAudioVideo createDhav(final int channel) {
        // The lambda captures the channel, so frames from this instance are always reported under
        // it.
        return new DahuaAudioVideo((dhav, data) ->
                                       frameListener.gotVideoFrame(channel, dhav, data));
    }

    public static class DhavHeaderNotFoundException extends IllegalArgumentException { }

    public static class EndOfVideoException extends IllegalArgumentException { }
}
