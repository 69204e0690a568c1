/*
 * Plays back a recorded span of one channel into a VideoStreamCallback2, from startDate until a
 * frame stamped at or after stopDate. start() runs two blocking phases. First it asks a
 * ConnectionIdProvider for a connection ID; the answer arrives in openStream, which registers the
 * frame listener on the socket manager's executor. Then it searches playback parameters; the
 * answer arrives in getParameters, which starts the dispatcher. Two latches make start() wait up
 * to TIMEOUT ms for each answer, and the frame listener ends the stream only once through the
 * shared volatile ended flag. initialize must run before start, because openStream registers the
 * listener that initialize builds.
 */
package com.norteto.cms.plugin.dvrdahua;

import com.norteto.cms.device.spi.VideoStreamProvider2;
import com.norteto.cms.device.spi.VideoStreamSettings;
import com.norteto.cms.plugin.dvrdahua.net.DahuaSocketManager;
import com.norteto.cms.plugin.dvrdahua.protocol.DhavHeader;
import com.norteto.cms.plugin.dvrdahua.protocol.DhavMessageListener;
import com.norteto.cms.plugin.dvrdahua.protocol.playback.ConnectionIdProvider;
import com.norteto.cms.plugin.dvrdahua.protocol.playback.PlaybackDispatcher;
import com.norteto.cms.plugin.dvrdahua.protocol.playback.PlaybackParametersProvider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DahuaBackupStreamProvider implements VideoStreamProvider2, ConnectionIdProvider.ConnectionIdCallback,
        PlaybackParametersProvider.ParametersListener {

    private static final Logger log = LoggerFactory.getLogger(DahuaBackupStreamProvider.class);
    /**
     * Milliseconds each phase of start() waits. A timeout is only logged, and start() carries on.
     */
    private static final long TIMEOUT = 5000;
    private final DahuaPlaybackControlProvider pbControl;
    private final DahuaSocketManager dsm;
    private final PlaybackDispatcher dispatcher;
    private final int channel;
    private final Date startDate;
    private final Date stopDate;
    private DhavMessageListener listener;
    private final ConnectionIdProvider connIdProvider;
    private CountDownLatch latch;
    private CountDownLatch connLatch;
    /**
     * Set by openStream's task when registration fails and read by start() after the first latch.
     * It is volatile because the executor thread writes it.
     */
    private volatile boolean streamFailed;
    /**
     * Makes endOfStream and stop run only once, and drops frames that arrive after the end.
     */
    private volatile boolean ended;

    public DahuaBackupStreamProvider(DahuaPlaybackControlProvider pbControl, DahuaSocketManager dsm,
            PlaybackDispatcher dispatcher, int channel, Date startDate, Date stopDate) {
        this.pbControl = pbControl;
        this.dsm = dsm;
        this.dispatcher = dispatcher;
        this.channel = channel;
        this.startDate = startDate;
        this.stopDate = stopDate;
        this.connIdProvider = new ConnectionIdProvider(dsm);
    }

    @Override
    public void initialize(VideoStreamCallback2 callback) {
        this.listener = new DhavMessageListener(new BackupFrameListener(callback));
    }

    @Override
    public void start(VideoStreamSettings settings) {
        // Stops any other playback on the shared control before this one claims a connection.
        pbControl.stopAll();
        // start connection ID provider
        this.ended = false;
        this.streamFailed = false;
        this.connLatch = new CountDownLatch(1);
        // openStream() counts this latch down, but only after the stream registration has finished
        // on the socket manager's executor.
        connIdProvider.requestConnId(channel, this);
        try {
            if (!connLatch.await(TIMEOUT, TimeUnit.MILLISECONDS)) {
                log.debug("Timed out while starting backup");
            }
        } catch (InterruptedException ex) {
            log.warn("Error on backup starting: {}", ex);
        }
        // Also reached after a timeout. In that case streamFailed is still false, so the parameter
        // search runs anyway.
        if (streamFailed) {
            return;
        }
        // search playback parameters
        this.latch = new CountDownLatch(1);
        // The search reports back through getParameters on this object, which counts latch down.
        PlaybackParametersProvider ppp = new PlaybackParametersProvider(channel, startDate, dsm, this);
        ppp.startSearch();
        try {
            if (!latch.await(TIMEOUT, TimeUnit.MILLISECONDS)) {
                log.debug("Timed out while starting backup");
            }
        } catch (InterruptedException ex) {
            log.warn("Error on backup starting: {}", ex);
        }

    }

    @Override
    public void stop() {
        closeStream(channel);
    }

    @Override
    public boolean hasToBeRestarted(VideoStreamSettings settings) {
        return false;
    }

    @Override
    public void getParameters(int channel, List<Map<String, Object>> parameters) {
        // Only the first result map is used, and its Disk and Cluster values must be Integers. An
        // empty list or a missing key throws here, so latch is never counted down and start()
        // waits the full timeout.
        int disk = (int) parameters.get(0).get("Disk");
        int cluster = (int) parameters.get(0).get("Cluster");
        startStream(channel, startDate, disk, cluster);
    }

    private void startStream(int channel, Date startDate, int disk, int cluster) {
        // Reads the connection ID that openStream registered for this channel.
        String connId = dsm.getPlaybackStreams().getConnectionID(channel);
        dispatcher.start(dsm.idRequest(), channel, connId, startDate, disk, cluster);
        // Released only after dispatcher.start returns, so start() does not return before playback
        // is requested unless it times out.
        latch.countDown();
    }

    @Override
    public void openStream(int channel, String connId) {
        assert (connId != null);
        dsm.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    dsm.getPlaybackStreams().addStream(connId, channel, listener);
                    connLatch.countDown();
                } catch (IOException ex) {
                    log.warn("Error starting backup video on channel {}: {}", channel, ex);
                    streamFailed = true;
                    connLatch.countDown();
                }
            }
        });
    }

    private void closeStream(int channel) {
        dsm.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    dsm.getPlaybackStreams().removeStream(channel);
                } catch (IOException ex) {
                    log.warn("Error stopping backup video on channel {}: {}", channel, ex);
                }
            }
        });
    }

    private class BackupFrameListener implements DhavMessageListener.FrameListener {

        private final VideoStreamCallback2 callback;

        BackupFrameListener(VideoStreamCallback2 callback) {
            this.callback = callback;
        }

        @Override
        public void gotVideoFrame(int ch, DhavHeader header, ByteBuffer data) {
            // Frame channel numbers are one higher than this.channel, so a provider for channel 0
            // takes frames tagged 1. Frames after the end are dropped.
            if (ch - 1 == channel && !ended) {
                callback.dataReceived(data, "h264", header.getTimestamp());
                // stop backup if reached the desired end time
                if (!header.getTimestamp().before(stopDate)) {
                    stopBackup();
                }
            }
        }

        @Override
        public void dhavNotFound(int channel) {
            // Ends the stream whatever channel is reported.
            stopBackup();
        }

        void stopBackup() {
            if (ended) {
                return;
            }
            ended = true;
            callback.endOfStream();
            // Removal is queued on the socket manager's executor, so it finishes after this
            // returns.
            DahuaBackupStreamProvider.this.stop();
        }
    }
}
