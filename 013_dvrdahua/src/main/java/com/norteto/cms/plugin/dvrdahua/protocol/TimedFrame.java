/*
 * Holds one frame's buffer and Date exactly as given, without copying, and exposes the time
 * through TimedStreamer.Timed.
 */
package com.norteto.cms.plugin.dvrdahua.protocol;

import com.norteto.cms.device.skeleton.TimedStreamer;

import java.nio.ByteBuffer;
import java.util.Date;

/** One H.264 frame of a channel with its time. */
public class TimedFrame implements TimedStreamer.Timed {

    private final ByteBuffer data;
    private final Date timestamp;

    public TimedFrame(ByteBuffer data, Date timestamp, int channel) {
        this.data = data;
        this.timestamp = timestamp;
    }

    /**
     * Returns the same buffer it was given, so a position change by one reader is seen by every
     * other reader.
     */
    public ByteBuffer getData() {
        return data;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }
}
