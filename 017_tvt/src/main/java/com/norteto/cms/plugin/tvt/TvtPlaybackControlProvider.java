/*
 * Drives recorded-video playback over a TVT connection for any number of channels, pacing frames
 * against a shared clock. Stream providers register per channel through addListener, which sends
 * start and stop commands over the Netty channel. The first listener also launches a play thread
 * and a pull thread that share one DelayQueue. Frames passed to frameReceived wait in that queue
 * until their scaled timestamp is due, and the play thread then hands them to that channel's
 * providers. play, pause and jump reset the clock through setSpeed, while the pull thread keeps
 * asking for frames so the queue stays near a size set by channel count and speed. setConnection
 * must be called before any command is sent, because it also chooses the old or new protocol.
 */
package com.norteto.cms.plugin.tvt;

import com.norteto.cms.device.skeleton.ChannelListenerSupport;
import com.norteto.cms.device.spi.PlaybackControlProvider;
import com.norteto.cms.plugin.tvt.net.TvtConnection;
import com.norteto.cms.plugin.tvt.protocol.PlaybackStreamCommandEncoder;

import java.util.Collection;
import java.util.Date;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jboss.netty.channel.Channels;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TvtPlaybackControlProvider implements PlaybackControlProvider {

    private static final Logger log = LoggerFactory.getLogger(TvtPlaybackControlProvider.class);
    private static final double[] SPEEDS = { 0.125, 0.25, 0.5, 1.0, 2.0, 4.0, 8.0 };
    private static final long POLL_DELAY = 500; // ms
    /**
     * Target queue length per channel at speed 1.0; wanted() scales it by channel count and speed.
     */
    private static final int BUFFER_BASE_SIZE = 100;
    private final ChannelListenerSupport<Integer, TvtPlaybackStreamProvider> playback;
    private final AtomicReference<Thread> playThread;
    private final AtomicReference<Thread> pullThread;
    private DelayQueue<PlayFrame> playQueue;
    private PlaybackControlCallback callback;
    private TvtConnection conn;
    /**
     * rec0 (recording time) and play0 (wall time) mark the same instant, set together in setSpeed;
     * they are volatile because the play thread reads them in getDelay.
     */
    private volatile long rec0;
    private volatile long play0;
    private volatile double speed;
    /**
     * Set by jump and used once by the next addListener as its start time, instead of the
     * callback's play date.
     */
    private Date lastJump;

    /**
     * Chooses between the bitmask-based old protocol and the per-provider session commands of the
     * new one.
     */
    private boolean isNewVersion = false;

    public TvtPlaybackControlProvider(ChannelListenerSupport<Integer, TvtPlaybackStreamProvider> playback) {
        this.playback = playback;
        this.playThread = new AtomicReference<Thread>();
        this.pullThread = new AtomicReference<Thread>();
    }

    @Override
    public void initialize(PlaybackControlCallback callback) {
        this.callback = callback;
    }

    public void setConnection(TvtConnection conn) {
        this.conn = conn;

        isNewVersion = conn.isNewVersion();
    }

    public void addListener(int channelIndex, TvtPlaybackStreamProvider provider) {
        log.debug("start {}", channelIndex);
        boolean first = playback.addListener(channelIndex, provider);
        // The first listener gets a new queue and play thread; later listeners stop the running
        // playback so it can restart with the larger channel set.
        if (first) {
            playQueue = new DelayQueue<PlayFrame>();
            playThread.set(new Thread(new PlayThread(playQueue)));
            playThread.get().start();
        } else {
            stop();
        }
        start(lastJump != null ? lastJump : callback.getPlayDate());
        lastJump = null;
        // The pull thread starts only after start() has sent the start command, so its first
        // request follows it.
        if (first) {
            pullThread.set(new Thread(new PullThread(playQueue)));
            pullThread.get().start();
        }
    }

    public void removeListener(int channelIndex, TvtPlaybackStreamProvider provider) {
        log.debug("stop {}", channelIndex);
        stop();
        boolean last = playback.removeListener(channelIndex, provider);
        if (last) {
            // Clearing the references makes both thread loops end at their next check; the play
            // thread is interrupted so it does not stay blocked waiting for a frame.
            pullThread.set(null);
            Thread oldPlayThread = playThread.getAndSet(null);
            if (oldPlayThread != null) {
                oldPlayThread.interrupt();
            }
            playQueue = null;
        } else {
            // Other channels remain, so playback restarts for the remaining keys from the current
            // play date.
            start(callback.getPlayDate());
        }
    }

    @Override
    public void play(double speed) {
        log.debug("play {}", speed);
        setSpeed(speed, callback.getPlayDate());
    }

    @Override
    public void pause() {
        log.debug("pause");
        setSpeed(0, callback.getPlayDate());
    }

    @Override
    public void jump(Date date) {
        log.debug("jump {}", date);
        lastJump = date;
        setSpeed(speed, date);
        // With no listeners only the clock and lastJump are updated; otherwise playback restarts
        // from the new date after the queued frames are dropped.
        if (!playback.getKeys().isEmpty()) {
            stop();
            playQueue.clear();
            start(date);
        }
    }

    @Override
    public double[] getSpeeds() {
        return SPEEDS;
    }

    /**
     * Frames that arrive while no queue exists, before the first or after the last listener, are
     * discarded.
     */
    public void frameReceived(int channel, byte[] data, Date date) {
        if (playQueue != null) {
            playQueue.put(new PlayFrame(channel, data, date));
        }
    }

    private void start(Date date) {
        if (!isNewVersion) {
            int channels = 0;
            for (int i : playback.getKeys()) {
                // Builds a channel bitmask, e.g. keys {0, 2} give 0b101 = 5.
                channels |= 1 << i;
            }

            // A single command covers all channels, running from the given date to a fixed distant
            // end time.
            Channels.write(conn.getChannel(), new PlaybackStreamCommandEncoder.PlaybackStartCommand(channels, date, new Date(1999999999L * 1000), PlaybackStreamCommandEncoder.PLAYBACK));
            // Interrupting the pull thread makes it reset its running counter to 0 for the new
            // stream.
            if (pullThread.get() != null)
                pullThread.get().interrupt();
        } else {
            String channels[] = conn.getChannelsId();

            for (int i : playback.getKeys()) {
                Collection<TvtPlaybackStreamProvider> players = playback.getListeners(i);
                for (TvtPlaybackStreamProvider ps : players) {
                    // In the new protocol each provider has its own session pair, so each one is
                    // reset and started separately with the channel id taken from the connection.
                    ps.ResetCounter();
                    Channels.write(conn.getChannel(), new com.norteto.cms.plugin.tvt.protocol.uptodate.NewPlaybackStreamCommandEncoder.PlaybackStartCommand(
                            Integer.parseInt(channels[i]), ps.getChannelSession(), ps.getVideoSession(), date, new Date(1999999999L * 1000)));
                }
            }
        }
    }

    private void stop() {
        if (!isNewVersion) {
            Channels.write(conn.getChannel(), new PlaybackStreamCommandEncoder.PlaybackStopCommand(PlaybackStreamCommandEncoder.PLAYBACK));
        } else {
            String channels[] = conn.getChannelsId();

            for (int i : playback.getKeys()) {
                Collection<TvtPlaybackStreamProvider> players = playback.getListeners(i);
                for (TvtPlaybackStreamProvider ps : players) {
                    Channels.write(conn.getChannel(), new com.norteto.cms.plugin.tvt.protocol.uptodate.NewPlaybackStreamCommandEncoder.PlaybackStopCommand(Integer.parseInt(
                            channels[i]), ps.getChannelSession(), ps.getVideoSession()));
                }
            }
        }
    }

    /**
     * Only the new protocol sends pulls from here, for one provider's sessions with a counter the
     * caller supplies; in the old protocol the pull thread requests frames.
     */
    public void pull(int channelIndex, byte[] chSession, byte[] videoSession, int counter) {
        if (isNewVersion) {
            Channels.write(conn.getChannel(), new com.norteto.cms.plugin.tvt.protocol.uptodate.NewPlaybackStreamCommandEncoder.PlaybackPullCommand(
                    Integer.parseInt(conn.getChannelsId()[channelIndex]), chSession, videoSession, counter));
        }
    }

    private void setSpeed(double speed, Date date) {
        play0 = System.currentTimeMillis();
        rec0 = date.getTime();
        this.speed = speed;
        // Waking the play thread makes its blocked take() look again at the head's delay under the
        // new clock, for instance when a pause ends.
        if (playThread.get() != null) {
            playThread.get().interrupt();
        }
    }

    private final class PlayThread implements Runnable {

        private final DelayQueue<PlayFrame> playQueue;

        /*package*/ PlayThread(DelayQueue<PlayFrame> playQueue) {
            this.playQueue = playQueue;
        }

        @Override
        public void run() {
            log.debug("starting PlayThread");
            // The loop runs until removeListener clears or replaces the reference.
            while (playThread.get() == Thread.currentThread()) {
                try {
                    final PlayFrame frame = playQueue.take();

                    int channelIndex = frame.channel;
                    // In the new protocol the frame carries the device channel id, so it is mapped
                    // back to an index by its position in getChannelsId().
                    if (isNewVersion)
                        channelIndex = java.util.Arrays.asList(conn.getChannelsId()).indexOf(String.valueOf(frame.channel));

                    for (TvtPlaybackStreamProvider ps : playback.getListeners(channelIndex)) {
                        ps.frameReceived(frame.data, frame.timestamp);
                    }

                } catch (InterruptedException ex) {
                    // woken up by setSpeed
                }
            }
            log.debug("stopping PlayThread");
        }
    }

    private final class PullThread implements Runnable {

        private final DelayQueue<PlayFrame> playQueue;

        private int counter;

        /*package*/ PullThread(DelayQueue<PlayFrame> playQueue) {
            this.playQueue = playQueue;
            this.counter = 0;
        }

        @Override
        public void run() {
            log.debug("starting PullThread");
            while (pullThread.get() == Thread.currentThread()) {
                final int w = wanted();
                log.trace("playback queue size {} - requesting {}", playQueue.size(), w);
                // counter is cumulative: each pull command carries the running total, not the
                // increment.
                counter += w;
                if (!isNewVersion && w != 0)
                    Channels.write(conn.getChannel(), new PlaybackStreamCommandEncoder.PlaybackPullCommand(counter, PlaybackStreamCommandEncoder.PLAYBACK));
                try {
                    Thread.sleep(POLL_DELAY);
                } catch (InterruptedException ex) {
                    counter = 0;
                }
            }
            log.debug("stopping PullThread");
        }

        private int wanted() {
            // For example, 2 channels at speed 2.0 want 100*2*2 = 400 frames, so with 150 queued
            // it requests 250; when paused, wanted is 0.
            final int wanted = (int) (BUFFER_BASE_SIZE * playback.getKeys().size() * speed);
            final int qs = playQueue.size();
            return wanted > qs ? wanted - qs : 0;
        }
    }

    private final class PlayFrame implements Delayed {

        private final int channel;
        private final byte[] data;
        private final Date timestamp;

        PlayFrame(int channel, byte[] data, Date timestamp) {
            this.channel = channel;
            this.data = data;
            this.timestamp = timestamp;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            if (speed != 0) {
                // Due time is play0 plus elapsed recording time divided by speed: with rec0 = T, a
                // frame at T+4000 ms and speed 2.0 is due 2000 ms after play0.
                return unit.convert(play0 + (long) ((timestamp.getTime() - rec0) / speed) - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            } else {
                // While paused no frame is ever due, so take() blocks until setSpeed interrupts
                // it.
                return Long.MAX_VALUE;
            }
        }

        @Override
        public int compareTo(Delayed o) {
            // Orders by timestamp, which matches due order for any positive speed, so the queue
            // head is the earliest frame.
            final PlayFrame that = (PlayFrame) o;
            return this.timestamp.compareTo(that.timestamp);
        }
    }
}
