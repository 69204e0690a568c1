/*
 * Collects recorded intervals for every channel by querying the device one channel at a time and
 * chaining each request from the message listener. getIntervals clears the shared result, sends
 * the first request for channel index 0, and blocks for up to five seconds. Each answer is parsed
 * into that channel's list. The listener then asks again from the last interval's end, moves to
 * the next channel from dateFrom, or, after the last channel, unregisters and releases the latch.
 * On a timeout the listener is removed and whatever was collected so far is returned.
 */
package com.norteto.cms.plugin.dvrdahua;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.norteto.cms.device.api.StorageInterval;
import com.norteto.cms.device.spi.StorageTimelineProvider;
import com.norteto.cms.plugin.dvrdahua.net.DahuaMessageListener;
import com.norteto.cms.plugin.dvrdahua.net.DahuaSocketManager;
import com.norteto.cms.plugin.dvrdahua.protocol.DahuaConsts;
import com.norteto.cms.plugin.dvrdahua.protocol.Timestamps;
import com.norteto.util.net.BinaryUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DahuaStorageTimelineProvider implements StorageTimelineProvider {

    private static final Logger log = LoggerFactory.getLogger(StorageTimelineProvider.class);
    private static final long TIMEOUT = 5000L;

    private final DahuaSocketManager dsm;
    /**
     * Keyed by 0-based channel index; its size also marks which channel the pending request is
     * for. The same map instance is returned and is cleared on the next call.
     */
    private final Map<Integer, List<StorageInterval>> result;
    private final int numOfChannels;
    private final DahuaMessageListener dml;
    private Date dateFrom;
    private Date dateTo;
    private CountDownLatch latch;

    DahuaStorageTimelineProvider(DahuaSocketManager dsm, int numOfChannels) {
        this.result = Maps.newHashMap();
        this.dsm = dsm;
        this.numOfChannels = numOfChannels;
        this.dml = new TimelineListener();
    }

    @Override
    public Map<Integer, List<StorageInterval>> getIntervals(Date fromDate, Date toDate) {
        result.clear();
        this.dateFrom = fromDate;
        this.dateTo = toDate;

        latch = new CountDownLatch(1);
        int channel = initListForNextChannel();
        dsm.addMessageListener(dml);

        // Channel numbers on the wire are one higher than the map key.
        dsm.writeAsynch(timelineMsg(channel + 1, fromDate));
        try {
            if (!latch.await(TIMEOUT, TimeUnit.MILLISECONDS)) {
                log.debug("Timed out while waiting for timeline data");
                dsm.removeMessageListener(dml);
            }
        } catch (InterruptedException ex) {
            log.info("Interrupted while waiting for timeline data");
            dsm.removeMessageListener(dml);
            Thread.currentThread().interrupt();
        }
        return result;
    }

    static ByteBuffer timelineMsg(int channel, Date date) {
        // Copies the request constant into a 32-byte array, zero-padded; byte 8 holds the channel
        // and bytes 9 to 16 hold the little-endian timestamp.
        byte[] msg = Arrays.copyOf(DahuaConsts.TIMELINE_REQ_TYPE, 32);
        msg[8] = (byte)channel;
        BinaryUtils.serializeLeLong(Timestamps.eventTimestamp(date), msg, 9);
        return ByteBuffer.wrap(msg);
    }

    private int initListForNextChannel() {
        // Channels are added in order, so once keys 0 and 1 exist the next one is 2.
        int channel = result.size();
        result.put(channel, Lists.<StorageInterval>newArrayList());
        return channel;
    }

    private final class TimelineListener implements DahuaMessageListener {

        @Override
        public boolean doesMatterMe(int type) {
            return type == BinaryUtils.parseLeInt(DahuaConsts.TIMELINE_ANSW_TYPE, 0);
        }

        @Override
        public void handleMessage(ByteBuffer buffer) {
            // Payload size after the 24-byte header; for example, a 408-byte answer gives 384,
            // which is sixteen intervals.
            int textLength = buffer.capacity() - 24;
            // result.size() minus one is the index of the list added for the request now being
            // answered.
            int channel = getCurrentChannel() - 1;

            // the first 24-byte block is the header, each following one holds an interval
            byte[] ivalsBytes = new byte[24];
            buffer.get(ivalsBytes);
            boolean reachedEnd = false;
            while (buffer.position() < buffer.limit()) {
                buffer.get(ivalsBytes);
                Date startDate = Timestamps.videoTimestamp(BinaryUtils.parseLeInt(ivalsBytes, 4));
                Date endDate = Timestamps.videoTimestamp(BinaryUtils.parseLeInt(ivalsBytes, 8));
                result.get(channel).add(StorageInterval.dates(startDate, endDate));
                // Once any interval ends after dateTo, passing 0 below treats the channel as
                // finished even when the answer was full.
                if (endDate.after(dateTo))
                    reachedEnd = true;
            }
            nextRequest(reachedEnd ? 0 : textLength, channel);
        }

        private int getCurrentChannel(){
            return result.size();
        }

        private void nextRequest(int textLength, int channel) {
            // a full answer means more intervals may follow for the same channel
            if (textLength < 384) {
                // Last channel finished: stop listening and wake getIntervals.
                if (channel == numOfChannels -1) {
                    dsm.removeMessageListener(dml);
                    latch.countDown();
                } else {
                    channel = initListForNextChannel();
                    dsm.writeAsynch(timelineMsg(channel + 1, dateFrom));
                }
            } else {
                List<StorageInterval> list = result.get(channel);
                // The next request for the same channel starts at the end of the last interval
                // received.
                Date startDate = list.get(list.size() - 1).getEndDate();
                dsm.writeAsynch(timelineMsg(channel + 1, startDate));
            }
        }
    }
}
