/*
 * Builds a map from channel number to recorded time intervals out of Timeline messages and passes
 * every other message upstream. A caller calls setCountDownLatch first, which clears earlier
 * results, then waits on the latch. Each Timeline message counts the latch down once. getResult
 * returns the live map that this handler fills on the I/O thread, so read it only after the latch
 * releases.
 */
package com.norteto.cms.plugin.tvt.protocol;

import com.google.common.collect.Maps;
import com.norteto.cms.device.api.StorageInterval;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TvtTimelineDecoder extends SimpleChannelUpstreamHandler {

    private final Map<Integer, List<StorageInterval>> timeline = Maps.newHashMap();
    private final static Logger log = LoggerFactory.getLogger(TvtTimelineDecoder.class);
    /**
     * Volatile because the latch is set from the caller's thread and read on the I/O thread.
     */
    private volatile CountDownLatch latch;

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        if (e.getMessage() instanceof Timeline) {
            ChannelBuffer buf = ((Timeline) e.getMessage()).getBuf();

            // Skip the header
            buf.readInt();
            buf.skipBytes(16);

            // Each record is 12 bytes: a channel, a start and an end. The loop assumes the
            // remaining length is a multiple of 12.
            while (buf.readable()) {
                int channel = buf.readInt();
                int from = buf.readInt();
                int to = buf.readInt();

                // The first record for a channel creates its list, and later records append to it
                // in arrival order.
                if (!timeline.containsKey(channel)) {
                    List<StorageInterval> intervals = new ArrayList<StorageInterval>();
                    intervals.add(StorageInterval.seconds(from, to));
                    timeline.put(channel, intervals);
                } else {
                    timeline.get(channel).add(StorageInterval.seconds(from, to));
                }
            }

            // The count drops by one for each Timeline message, so a latch created with count 1
            // releases after the first message.
            if (latch != null) {
                latch.countDown();
            }
        } else {
            ctx.sendUpstream(e);
        }
    }

    public Map<Integer, List<StorageInterval>> getResult() {
        return timeline;
    }

    public void setCountDownLatch(CountDownLatch latch) {
        // Results from the previous request are cleared before the new latch is installed.
        timeline.clear();
        this.latch = latch;
    }

    public static class Timeline {

        private final ChannelBuffer buf;

        public Timeline(ChannelBuffer buf) {
            this.buf = buf;
        }

        public ChannelBuffer getBuf() {
            return buf;
        }
    }
}
