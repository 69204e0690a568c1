/*
 * Keeps one live socket per stream key, attaches a frame listener and a KA2 keepalive to each
 * newly seen socket, and fans frames out to every callback registered for that key. addStream
 * always sends the whole start/stop map, rebuilt from the current keys, on the connection socket.
 * removeStream sends it only when a key loses its last callback. All public methods are
 * synchronized on the instance; the maps are concurrent because listener threads read the
 * callbacks outside that lock.
 */
package com.norteto.cms.plugin.dvrdahua.protocol;

import com.norteto.cms.device.spi.ConnectionListener;
import com.norteto.cms.device.spi.VideoStreamProvider2.VideoStreamCallback2;
import com.norteto.cms.plugin.dvrdahua.DahuaPluginResources;
import com.norteto.cms.plugin.dvrdahua.net.DahuaChannel;
import com.norteto.cms.plugin.dvrdahua.net.DahuaSocketManager;
import com.norteto.util.net.BinaryUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static com.norteto.cms.plugin.dvrdahua.protocol.DahuaConsts.*;

/**
 * Live streams: one extra socket per channel and stream (main or secondary), opened with an F1
 * request; the device sends on it while the channel is on in the 0x11 map sent on the connection
 * socket. Streams are keyed channel * 2 (+1 for the secondary stream).
 */
public class LiveStreams {

    /**
     * A single thread shared by all instances; each newly attached live socket adds one
     * fixed-delay KA2 task to it.
     */
    private static final ScheduledExecutorService KEEPALIVE = Executors.newSingleThreadScheduledExecutor(DahuaPluginResources.THREAD_FACTORY);

    private final DahuaSocketManager dsm;
    private final Map<Integer, List<VideoStreamCallback2>> callbacks = new ConcurrentHashMap<>();
    private final Map<Integer, DahuaChannel> sockets = new ConcurrentHashMap<>();

    public LiveStreams(DahuaSocketManager dsm) {
        this.dsm = dsm;
    }

    public synchronized void addStream(int channel, boolean hq, VideoStreamCallback2 callback, ConnectionListener lost) throws IOException {
        // Example: channel 3 with hq false on a device that has a secondary stream for it gives
        // key 7. With hq true, or with no secondary stream, it gives key 6.
        final int key = channel * 2 + (hq || !dsm.hasSecondaryStream(channel) ? 0 : 1);
        final DahuaChannel socket = dsm.getLiveChannel(key, requestMsg(channel, key % 2), lost);
        // The listener and keepalive are attached only when the manager returns a socket object
        // other than the one recorded for this key. Repeated adds on a reused socket therefore do
        // not duplicate frames or keepalives.
        if (sockets.get(key) != socket) {
            sockets.put(key, socket);
            socket.addMessageListener(new DhavMessageListener(new DhavMessageListener.FrameListener() {
                @Override
                public void gotVideoFrame(int ch, DhavHeader dhav, ByteBuffer data) {
                    for (VideoStreamCallback2 cb : callbacks.getOrDefault(key, Arrays.asList())) {
                        // Each callback gets its own duplicate, so one reader moving the position
                        // does not disturb the others; the bytes themselves are shared.
                        cb.dataReceived(data.duplicate(), "h264", dhav.getTimestamp());
                    }
                }

                @Override
                public void dhavNotFound(int ch) {
                    callbacks.getOrDefault(key, Arrays.asList()).forEach(VideoStreamCallback2::streamRestart);
                }
            }));
            // the device answers KA2 on the live socket, so an idle socket does not time out
            KEEPALIVE.scheduleWithFixedDelay(() -> {
                // Throwing ends this task, so a closed socket stops getting KA2 messages.
                if (!socket.isOpen()) {
                    throw new IllegalStateException("closed"); // ends the schedule
                }
                socket.writeAsynch(ByteBuffer.wrap(Arrays.copyOf(KA2_MSG_TYPE, 32)));
            }, KA2_DELAY, KA2_DELAY, TimeUnit.MILLISECONDS);
        }
        // The callback is registered after the socket is set up, so the map sent next includes
        // this key.
        callbacks.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(callback);
        dsm.writeAsynch(startStopMsg());
    }

    public synchronized void removeStream(int channel, VideoStreamCallback2 callback) throws IOException {
        for (int key = channel * 2; key < channel * 2 + 2; key++) {
            List<VideoStreamCallback2> cbs = callbacks.get(key);
            // The map is resent only when a key loses its last callback. Removing an unknown
            // callback, or one of several, sends nothing.
            if (cbs != null && cbs.remove(callback) && cbs.isEmpty()) {
                callbacks.remove(key);
                dsm.writeAsynch(startStopMsg());
            }
        }
    }

    /**
     * Only forgets callbacks and sockets. After this, any socket returned for a key counts as new,
     * so the next add attaches a listener and keepalive again.
     */
    public synchronized void reset() {
        callbacks.clear();
        sockets.clear();
    }

    private ByteBuffer requestMsg(int channel, int secondary) {
        byte[] msg = Arrays.copyOf(LIVE_REQ_TYPE, 32);
        BinaryUtils.serializeLeInt(dsm.getSession(), msg, 8);
        // Channels are sent one-based: channel 0 goes out as 1.
        msg[12] = (byte) (channel + 1);
        msg[13] = (byte) secondary;
        return ByteBuffer.wrap(msg);
    }

    /** Byte i of the map: bit 0 main stream of channel i on, bit 1 secondary stream on. */
    private ByteBuffer startStopMsg() {
        byte[] msg = Arrays.copyOf(LIVE_START_STOP, 32 + 16);
        for (int key : callbacks.keySet()) {
            // Example: keys 0 and 7 set byte 32 to 0x01 and byte 35 to 0x02. There are only 16 map
            // bytes, so keys above 31 (channel 16 and up) fall outside the array.
            msg[32 + key / 2] |= (byte) (1 << (key % 2));
        }
        return ByteBuffer.wrap(msg);
    }
}
