/*
 * Collects recorded time ranges per channel from Timeline messages into a map shared with the
 * caller. The expected order is: setCountDownLatch (which clears the previous result), then the
 * request, then a wait on the latch, then getResult. Each Timeline message counts the latch down
 * once, after its records are added.
 */
package com.norteto.cms.plugin.tvt.protocol.uptodate;

import com.google.common.collect.Maps;
import com.norteto.cms.device.api.StorageInterval;
import com.norteto.cms.plugin.tvt.net.TvtConnection;
import com.norteto.cms.plugin.tvt.protocol.TvtTimelineDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;

public class NewTvtTimelineDecoder extends TvtTimelineDecoder {

    private final TvtConnection conn;
    private final Map<Integer, List<StorageInterval>> result = Maps.newHashMap();
    private volatile CountDownLatch latch;

    public NewTvtTimelineDecoder(TvtConnection conn) {
        this.conn = conn;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        if (e.getMessage() instanceof Timeline) {
            ChannelBuffer buf = ((Timeline) e.getMessage()).getBuf();
            // Skips the 68-byte reply header. Each following record is 84 bytes: 4 unknown, start,
            // end, event, channel id and 64 trailing bytes; a remnant shorter than 84 is ignored.
            buf.skipBytes(68);
            while (buf.readable() && buf.readableBytes() >= 84) {
                buf.skipBytes(4);
                int start = buf.readInt();
                int end = buf.readInt();
                buf.skipBytes(4); // skipping event
                int channel = buf.readInt();
                // Keys are positions in the connection's channel id list, not device ids. With ids
                // {"5","7"}, device channel 7 becomes key 1, and an id not in the list becomes -1.
                int ch = Arrays.asList(conn.getChannelsId()).indexOf(String.valueOf(channel));
                // Records whose end is not after their start are dropped.
                if (end > start) {
                    if (!result.containsKey(ch)) {
                        List<StorageInterval> intervals = new ArrayList<StorageInterval>();
                        intervals.add(StorageInterval.seconds(start, end));
                        result.put(ch, intervals);
                    } else {
                        result.get(ch).add(StorageInterval.seconds(start, end));
                    }
                }
                buf.skipBytes(64);
            }

            if (latch != null) {
                latch.countDown();
            }
        } else {
            ctx.sendUpstream(e);
        }
    }

    @Override
    public Map<Integer, List<StorageInterval>> getResult() {
        // Returns the map itself, which the next setCountDownLatch call clears.
        return result;
    }

    @Override
    public void setCountDownLatch(CountDownLatch latch) {
        result.clear();
        this.latch = latch;
    }
}
