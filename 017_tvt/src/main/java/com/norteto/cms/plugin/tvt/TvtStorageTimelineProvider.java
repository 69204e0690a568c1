/*
 * Fetches recorded-storage intervals from the device for a date range and blocks until the replies
 * arrive or 30 seconds pass. getIntervals puts a CountDownLatch on the connection's timeline
 * decoder and then writes timeline requests: one command in the old protocol, one per channel id
 * in the new one. After waiting it returns the decoder's accumulated result, which may be partial
 * if the wait timed out.
 */
package com.norteto.cms.plugin.tvt;

import com.google.common.collect.Maps;
import com.norteto.cms.device.api.StorageInterval;
import com.norteto.cms.device.spi.StorageTimelineProvider;
import com.norteto.cms.plugin.tvt.net.TvtConnection;
import com.norteto.cms.plugin.tvt.protocol.TimelineEncoder;
import com.norteto.cms.plugin.tvt.protocol.TvtTimelineDecoder;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.Channels;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TvtStorageTimelineProvider implements StorageTimelineProvider {

    private static final Logger log = LoggerFactory.getLogger(TvtStorageTimelineProvider.class);
    private final Map<Integer, List<StorageInterval>> result = Maps.newHashMap();
    private final Channel channel;
    private final TvtTimelineDecoder timelineDecoder;

    private final String[] channelsId;
    private final boolean isNewVersion;

    public TvtStorageTimelineProvider(TvtConnection connection) {
        this.channel = connection.getChannel();
        this.timelineDecoder = connection.getTimelineDecoder();
        this.channelsId = connection.getChannelsId();
        this.isNewVersion = connection.isNewVersion();
    }

    @Override
    public Map<Integer, List<StorageInterval>> getIntervals(final Date start, final Date end) {
        result.clear();

        CountDownLatch latch;
        if (!isNewVersion) {
            latch = new CountDownLatch(1);
            // The latch is set on the decoder before any command is written, so it is already in
            // place when a reply is decoded.
            timelineDecoder.setCountDownLatch(latch);
            Channels.write(channel, new TimelineEncoder.OldTimelineCommand(255, start, end));
        } else {
            // One count per channel id, since the new protocol sends a separate request for each
            // channel.
            latch = new CountDownLatch(channelsId.length);
            timelineDecoder.setCountDownLatch(latch);
            for (String s : channelsId) {
                Channels.write(channel, new TimelineEncoder.NewTimelineCommand(Integer.parseInt(s), start, end));
            }
        }

        try {
            // If the wait times out, the code goes on and returns whatever the decoder has
            // collected so far.
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            log.info("Interrupted while waiting for timeline data");
            // Restores the interrupt flag so that callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }

        return timelineDecoder.getResult();
    }
}
