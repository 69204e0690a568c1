/*
 * Drives synchronised playback of recorded video on every channel that has a listener, keeping one
 * PlaybackStream per channel in a concurrent map keyed by channel. Playback begins through jump,
 * which stops any running channels and then starts each channel in turn from the chosen date. Each
 * start waits twice on a shared latch: first for openStream to register the socket stream for the
 * connection id, then for startStream to send the start command. Speed changes and pauses go to
 * the device per channel and are mirrored on each stream, while QueueController pauses or resumes
 * one channel as its stream's queue fills or drains.
 */
package com.norteto.cms.plugin.dvrdahua;

import com.google.common.collect.Maps;
import com.norteto.cms.device.spi.ConnectionListener;
import com.norteto.cms.device.spi.PlaybackControlProvider;
import com.norteto.cms.plugin.dvrdahua.net.DahuaSocketManager;
import com.norteto.cms.plugin.dvrdahua.protocol.DhavHeader;
import com.norteto.cms.plugin.dvrdahua.protocol.DhavMessageListener;
import com.norteto.cms.plugin.dvrdahua.protocol.playback.ConnectionIdProvider;
import com.norteto.cms.plugin.dvrdahua.protocol.playback.PlaybackDispatcher;
import com.norteto.cms.plugin.dvrdahua.protocol.playback.PlaybackParametersProvider;
import com.norteto.cms.plugin.dvrdahua.protocol.playback.PlaybackStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One video channel can be used by only one {@link PlaybackStream}. So, in case there is more than one listener for a
 * particular channel all those listeners are wrapped by a single {@link PlaybackStream} instance.
 */
public class DahuaPlaybackControlProvider implements PlaybackControlProvider,
        ConnectionIdProvider.ConnectionIdCallback, PlaybackParametersProvider.ParametersListener {

    private static final Logger log = LoggerFactory.getLogger(DahuaPlaybackControlProvider.class);

    private static final long TIMEOUT = 5000L;

    /**
     * Playback rates offered to callers, from one eighth up to eight times normal speed.
     */
    private static final double[] SPEEDS = {0.125, 0.25, 0.5, 1, 2, 4, 8};

    private final DahuaSocketManager dsm;
    private final ConcurrentMap<Integer, PlaybackStream> streams;
    /**
     * Recreated before each of the two waits in start(Date, int); openStream and startStream count
     * down whichever latch is current when they run.
     */
    private CountDownLatch latch;
    /**
     * Held for the whole of start(Date, int), so only one channel at a time uses the latch.
     */
    private final Object startLock = new Object();
    /**
     * Current playback rate, applied to each stream on play and on start; 0 at first and while
     * paused.
     */
    private double speed = 0;
    /**
     * Set by start(Date) and cleared by stop(); play() and pause() leave it unchanged.
     */
    private final AtomicBoolean isPlaying = new AtomicBoolean(false);
    /**
     * Position used when a channel starts: set by jump, and overwritten by removeListener with the
     * removed stream's last timestamp.
     */
    private Date startDate;

    private final PlaybackDispatcher dispatcher;
    private final ConnectionIdProvider connIdProvider;

    public DahuaPlaybackControlProvider(DahuaSocketManager dsm, ConnectionListener connectionListener) {
        this.dispatcher = new PlaybackDispatcher(dsm);
        this.dsm = dsm;
        this.streams = Maps.newConcurrentMap();
        this.connIdProvider = new ConnectionIdProvider(dsm);
    }

    public synchronized void stopAll() {
        stop();
        streams.clear();
    }

    /**
     * Creates the channel's stream on first use. If playback is running and this is the channel's
     * first listener, the channel starts from startDate on its own thread, so the caller does not
     * sit through the two timed waits in start(Date, int).
     */
    public synchronized void addListener(int channel, PlaybackStream.PlaybackStreamListener listener) {
        streams.putIfAbsent(channel, new PlaybackStream(new QueueController(channel)));
        int listeners = streams.get(channel).addListener(listener);
        if (isPlaying.get() && listeners == 1)
            DahuaPluginResources.THREAD_FACTORY.newThread(() -> start(startDate, channel)).start();
    }

    public synchronized void removeListener(int channel, PlaybackStream.PlaybackStreamListener listener) {
        if (!streams.containsKey(channel))
            return;
        // Saved before the listener is removed, so a channel added later while playing resumes
        // near where this one left off.
        startDate = streams.get(channel).getLastTs();
        int listeners = streams.get(channel).removeListener(listener);
        // Only a running channel with no listeners left is stopped and dropped; when not playing,
        // the empty stream stays in the map.
        if (isPlaying.get() && listeners == 0) {
            stop(channel);
            streams.remove(channel);
        }
    }

    @Override
    public void initialize(PlaybackControlCallback playbackControlCallback) {
    }

    @Override
    public synchronized void play(double speed) {
        this.speed = speed;
        for (int i : streams.keySet()) {
            play(i);
        }
    }

    private void play(int channel) {
        dispatcher.play(channel);
        streams.get(channel).setSpeed(speed);
    }

    @Override
    public synchronized void pause() {
        // A speed of zero is what pause(int) pushes to each stream, so each stream sees a paused
        // rate.
        speed = 0;
        for (int i : streams.keySet()) {
            pause(i);
        }
    }

    private void pause(int channel) {
        dispatcher.pause(channel);
        streams.get(channel).setSpeed(speed);
    }

    @Override
    public synchronized void jump(Date position) {
        // Stopping first clears isPlaying, which start(Date) needs to be false before it starts
        // any channel.
        stop();
        start(position);
    }

    @Override
    public double[] getSpeeds() {
        return SPEEDS;
    }

    private void stop() {
        // The compare-and-set makes a second stop do nothing, and clears the flag before channels
        // are closed.
        if (isPlaying.compareAndSet(true, false)) {
            for (int i : streams.keySet()) {
                stop(i);
            }
        }
    }

    private void stop(int channel) {
        // The socket stream is removed on the socket manager's executor, so it may still be open
        // when the stream is stopped on the next line.
        closeStream(channel);
        streams.get(channel).stop();
    }

    private void start(Date position) {
        startDate = position;
        // startDate is updated even when already playing, but channels start only when the flag
        // flips from false to true.
        if (isPlaying.compareAndSet(false, true)) {
            for (int i : streams.keySet()) {
                start(startDate, i);
            }
        }
    }

    private void start(Date position, int channel) {
        synchronized (startLock) {
            latch = new CountDownLatch(1);
            connIdProvider.requestConnId(channel, this);
            try {
                if (!latch.await(TIMEOUT, TimeUnit.MILLISECONDS))
                    log.debug("Timed out while starting playback");
            } catch (InterruptedException ex) {
                log.warn("Error on playback starting: {}", ex);
            }

            // Second stage: a fresh latch, released by startStream once the search returns disk
            // and cluster. On a timeout or an interrupt the method only logs and returns.
            latch = new CountDownLatch(1);
            new PlaybackParametersProvider(channel, position, dsm, this).startSearch();
            try {
                if (!latch.await(TIMEOUT, TimeUnit.MILLISECONDS))
                    log.debug("Timed out while starting playback");
            } catch (InterruptedException ex) {
                log.warn("Error on playback starting: {}", ex);
            }
        }
    }

    @Override
    public void getParameters(int channel, List<Map<String, Object>> params) {
        // Only the first result entry is used, and its Disk and Cluster values must be present as
        // Integers for the unboxing casts to succeed.
        int disk = (Integer) params.get(0).get("Disk");
        int cluster = (Integer) params.get(0).get("Cluster");
        // The start position comes from the startDate field, not from the search result.
        startStream(channel, startDate, disk, cluster);
    }

    private void startStream(int channel, Date position, int disk, int cluster) {
        String connectionID = dsm.getPlaybackStreams().getConnectionID(channel);
        dispatcher.start(dsm.idRequest(), channel, connectionID, position, disk, cluster);
        streams.get(channel).start(position, speed);
        // Releases the second wait in start(Date, int).
        latch.countDown();
    }

    @Override
    public void openStream(final int channel, final String connId) {
        assert connId != null;

        final DhavMessageListener dhavListener = new DhavMessageListener(new PlaybackFrameListener());
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    // Registration runs on the socket manager's executor. The latch is counted
                    // down only on success, so an IOException leaves start(Date, int) to wait
                    // until its timeout.
                    dsm.getPlaybackStreams().addStream(connId, channel, dhavListener);
                    latch.countDown();
                } catch (IOException ex) {
                    log.warn("Error starting playback video on channel {}: {}", channel, ex);
                }
            }
        };
        dsm.execute(run);
    }

    private void closeStream(final int channel) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    dsm.getPlaybackStreams().removeStream(channel);
                } catch (IOException ex) {
                    log.warn("Error stopping playback video on channel {}: {}", channel, ex);
                }
            }
        };
        dsm.execute(run);
    }

    private class PlaybackFrameListener implements DhavMessageListener.FrameListener {

        @Override
        public void gotVideoFrame(int channel, DhavHeader header, ByteBuffer frame) {
            // Streams are looked up one below the reported channel, so a frame tagged 3 goes to
            // the stream keyed 2.
            PlaybackStream playbackStream = streams.get(channel - 1);
            if (playbackStream != null) {
                playbackStream.gotVideoFrame(channel, header, frame);
            }
        }

        @Override
        public void dhavNotFound(int channel) {
            PlaybackStream stream = streams.get(channel);
            if (stream != null) {
                stream.dhavNotFound(channel);
            }
        }
    }

    /**
     * Per-channel flow control: pauses the device when the stream's queue fills and resumes it
     * when the queue drains.
     */
    private class QueueController implements PlaybackStream.QueueListener {

        final int channel;
        /**
         * Starts true, meaning the channel is flowing; the compare-and-set calls below send one
         * pause or play per transition, so repeated queueFull calls send nothing more.
         */
        AtomicBoolean onLine = new AtomicBoolean(true);

        QueueController(int channel) {
            this.channel = channel;
        }

        @Override
        public void queueFull() {
            if (onLine.compareAndSet(true, false))
                dispatcher.pause(channel);
        }

        @Override
        public void queueEmpty() {
            if (onLine.compareAndSet(false, true))
                dispatcher.play(channel);
        }
    }
}
