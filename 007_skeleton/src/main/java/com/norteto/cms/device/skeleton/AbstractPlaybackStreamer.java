/*
 * Plays a recording for listeners that subscribe by channel, driving an abstract video backend
 * from a background streamer thread. The public methods only change a shared PlayStatus under this
 * object's lock. The streamer thread works on cloned snapshots of it: it connects with the first
 * snapshot, then on each poll compares a fresh snapshot with the last one sent and calls
 * commandVideo only when they differ, before calling pollVideo. The first listener added starts
 * the thread, and removing the last listener stops it. Subclasses push decoded data back through
 * dataReceived, which fans it out to that channel's listeners.
 */
package com.norteto.cms.device.skeleton;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.norteto.cms.device.spi.ConnectionListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Provides logic to play a recording.
 * <p/>
 */
public abstract class AbstractPlaybackStreamer {
    /**
     * ArrayListMultimap keeps duplicate pairs, so the same listener added twice on one channel
     * receives each packet twice and needs two removals.
     */
    private final Multimap<Integer, Listener> listeners = ArrayListMultimap.create();
    private final PlaybackStreamer streamer = new PlaybackStreamer();
    private final ConnectionListener connectionListener;
    /**
     * Guarded by this object's lock and read only through getStatus clones, so the streamer thread
     * never sees a half-applied change.
     */
    private PlayStatus status;

    public AbstractPlaybackStreamer() {
        this(null);
    }

    public AbstractPlaybackStreamer(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
        // Starts paused at speed 0, with no timestamp and no channels.
        this.status = new PlayStatus(true, 0, null, new int[0]);
    }

    public synchronized final void addListener(int channel, Listener listener) {
        listeners.put(channel, listener);
        // Channels are refreshed before starting, so the snapshot taken in connect already lists
        // the new channel.
        updateChannels();
        try {
            // start throws when a task is already running; swallowing that lets every listener
            // after the first simply join the running stream.
            streamer.start();
        } catch (IllegalStateException ignored) {
            // already running
        }
    }

    public synchronized final void removeListener(int channel, Listener listener) {
        listeners.remove(channel, listener);
        updateChannels();
        // Emptiness counts listeners across all channels, so the thread stops only when the last
        // one goes; a later addListener starts a new thread, which connects again.
        if (listeners.isEmpty()) {
            streamer.stop();
        }
    }

    public synchronized final void play(double speed) {
        status.setPaused(false);
        status.setSpeed(speed);
    }

    public synchronized final void pause() {
        status.setPaused(true);
        // Pausing also zeroes the speed, so a paused status never carries a stale speed.
        status.setSpeed(0);
    }

    public synchronized final void jump(Date date) {
        // Only the timestamp changes; the streamer sends it to the device at its next poll, when
        // the snapshot differs.
        status.setTimestamp(date);
    }

    private synchronized void updateChannels() {
        // Sorting makes the same channel set always yield the same array, for example listeners on
        // 3 and 1 give [1, 3], so ordering alone never triggers commandVideo.
        List<Integer> channels = new ArrayList<Integer>(listeners.keySet());
        Collections.sort(channels);
        int[] channelsArray = new int[channels.size()];
        for (int i = 0; i < channels.size(); i++) {
            channelsArray[i] = channels.get(i);
        }
        // A new array is stored each time, so snapshots cloned earlier keep their own channel
        // list.
        status.setChannels(channelsArray);
    }

    private synchronized List<Listener> getListenersForChannel(int channel) {
        // The copy is taken under the lock so dataReceived can call listeners without holding it.
        return new ArrayList<Listener>(listeners.get(channel));
    }

    protected final void dataReceived(int channel, byte[] data, Date timestamp) {
        // Data for a channel with no listeners is dropped.
        for (Listener listener : getListenersForChannel(channel)) {
            listener.dataReceived(data, timestamp);
        }
    }

    private synchronized PlayStatus getStatus() {
        // The clone is shallow; the shown setters replace the timestamp and channel references
        // rather than altering them, so a snapshot keeps the values it was taken with.
        return status.clone();
    }

    protected abstract void connectVideo(PlayStatus playStatus) throws IOException;

    protected abstract void commandVideo(PlayStatus currentPlayStatus, PlayStatus previousPlayStatus) throws IOException;

    protected abstract void pollVideo() throws IOException;

    protected abstract void disconnectVideo();

    public interface Listener {
        void dataReceived(byte[] data, Date timestamp);
    }

    public final static class PlayStatus implements Cloneable {
        private boolean paused;
        private double speed;
        private Date timestamp;
        private int[] channels;

        public PlayStatus(boolean paused, double speed, Date timestamp, int[] channels) {
            this.paused = paused;
            this.speed = speed;
            this.timestamp = timestamp;
            this.channels = channels;
        }

        public boolean isPaused() {
            return paused;
        }

        public void setPaused(boolean paused) {
            this.paused = paused;
        }

        public double getSpeed() {
            return speed;
        }

        public void setSpeed(double speed) {
            this.speed = speed;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(Date timestamp) {
            this.timestamp = timestamp;
        }

        public int[] getChannels() {
            return channels;
        }

        public void setChannels(int[] channels) {
            this.channels = channels;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (getClass() != o.getClass()) {
                return false;
            }
            final PlayStatus status = (PlayStatus) o;
            if (this.paused != status.paused) {
                return false;
            }
            if (this.speed != status.speed) {
                return false;
            }
            // Null-safe: two null timestamps match, while null and non-null do not.
            if (this.timestamp != status.timestamp && (this.timestamp == null || !this.timestamp.equals(status.timestamp))) {
                return false;
            }
            // Channel arrays are compared by content, not by reference.
            if (!Arrays.equals(channels, status.channels)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int hash = 5;
            hash = 89 * hash + (this.paused ? 1 : 0);
            hash = 89 * hash + (int) (Double.doubleToLongBits(this.speed) ^ (Double.doubleToLongBits(this.speed) >>> 32));
            hash = 89 * hash + (this.timestamp != null ? this.timestamp.hashCode() : 0);
            hash = 89 * hash + Arrays.hashCode(this.channels);
            return hash;
        }

        @Override
        public String toString() {
            return getClass() + "[" + paused + "," + speed + "," + timestamp + "," + Arrays.toString(channels) + "]";
        }

        @Override
        public PlayStatus clone() {
            try {
                return (PlayStatus) super.clone();
            } catch (CloneNotSupportedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    private final class PlaybackStreamer extends AbstractStreamer {
        private final ThreadLocal<PlayStatus> oldStatus = new ThreadLocal<PlayStatus>();

        public PlaybackStreamer() {
        }

        @Override
        protected final void connect() throws IOException {
            // connect and poll both run on the streamer's own task thread, so this thread-local
            // slot holds that run's last snapshot.
            oldStatus.set(getStatus());
            connectVideo(oldStatus.get());
        }

        @Override
        protected void poll() throws IOException {
            PlayStatus newStatus = getStatus();
            // Example: play(2.0) after a pause turns paused true, speed 0 into false, 2.0; the
            // snapshots differ, so the backend is commanded once.
            if (!newStatus.equals(oldStatus.get())) {
                // Clones are passed so the backend cannot alter the stored snapshots.
                commandVideo(newStatus.clone(), oldStatus.get().clone());
                oldStatus.set(newStatus);
            }
            // Runs on every pass, whether or not a command was sent.
            pollVideo();
        }

        @Override
        protected void disconnect() {
            disconnectVideo();
        }

        @Override
        protected final void connectionLost() {
            if (connectionListener != null) {
                connectionListener.connectionLost();
            }
        }
    }
}
