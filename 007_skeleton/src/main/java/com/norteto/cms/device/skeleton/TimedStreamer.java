/*
 * Plays timestamped items at their recorded pace, scaled by a speed factor. Items go into a
 * DelayQueue whose delays are computed live from two anchors, a wall-clock time (play0) and a
 * recording time (rec0), plus the speed. The play thread takes each due item, hands it to every
 * listener, then records its timestamp as sourceDate. Each play or pause re-anchors at sourceDate
 * and interrupts the play thread so it waits again using the new delays.
 */
package com.norteto.cms.device.skeleton;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manages a queue of frames and plays them when the time comes.
 * <p/>
 */
public final class TimedStreamer<T extends TimedStreamer.Timed> {
    private static final AtomicInteger counter = new AtomicInteger();
    private final DelayQueue<TimedData> queue = new DelayQueue<TimedData>();
    /**
     * Doubles as the run flag: the play thread loops only while this still refers to it.
     */
    private volatile Thread playThread;
    private volatile long rec0;
    private volatile long play0;
    /**
     * Until play is called, this keeps its default of 0, so every delay is Long.MAX_VALUE and
     * nothing is played.
     */
    private volatile double speed;
    private volatile Date sourceDate;
    /**
     * CopyOnWriteArrayList lets the play thread iterate while listeners are added or removed.
     */
    private final List<Listener<T>> listeners;

    public TimedStreamer(Date startDate) {
        this.sourceDate = startDate;
        this.listeners = new CopyOnWriteArrayList<Listener<T>>();
    }

    public synchronized void addListener(Listener<T> listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(Listener<T> listener) {
        listeners.remove(listener);
    }

    public void start() {
        assert playThread == null;
        playThread = new Thread(new PlayThread(queue));
        playThread.setName(TimedStreamer.class.getSimpleName() + "-" + counter.incrementAndGet());
        playThread.setDaemon(true);
        playThread.start();
    }

    public void stop() {
        Thread playThread = this.playThread;
        this.playThread = null;
        if (playThread != null) {
            playThread.interrupt();
        }
        // Queued items are discarded, not played.
        queue.clear();
    }

    /**
     * Starts the playback with the given speed factor. 2.0 means twice as fast. If the
     * playback was paused, it resumes with the new speed setting. If called more than once, resets
     * the previous playback time.
     */
    public synchronized void play(double speed) {
        setSpeed(speed);
    }

    /**
     * Stops the playback.
     */
    public synchronized void pause() {
        setSpeed(0);
    }

    private synchronized void setSpeed(double speed) {
        // Re-anchors: from now on, the recording time rec0 maps to the current wall-clock time.
        play0 = System.currentTimeMillis();
        rec0 = sourceDate.getTime();
        this.speed = speed;
        if (playThread != null) {
            // The interrupt wakes a take that may be waiting on a delay worked out at the old
            // speed.
            playThread.interrupt();
        }
    }

    public void put(T timed) {
        queue.put(new TimedData(timed));
    }

    public int size() {
        return queue.size();
    }

    private final class PlayThread implements Runnable {
        private final DelayQueue<? extends TimedData> playQueue;

        public PlayThread(DelayQueue<? extends TimedData> playQueue) {
            this.playQueue = playQueue;
        }

        @Override
        public void run() {
            // An interrupt from setSpeed leaves this reference unchanged, so the loop waits again;
            // stop clears it, so the loop ends.
            while (playThread == Thread.currentThread()) {
                try {
                    final TimedData data = playQueue.take();
                    for (Listener listener : listeners) {
                        listener.dataReceived(data.timed);
                    }
                    // Set after the listeners run, so a speed change re-anchors at the last
                    // delivered item.
                    sourceDate = data.getTimestamp();
                } catch (InterruptedException ex) {
                    // playThread == null --> terminated
                    // playThread != null --> interrupted
                }
            }
        }
    }

    public interface Listener<T> {
        void dataReceived(T data);
    }

    public interface Timed {
        Date getTimestamp();
    }

    private final class TimedData implements Delayed {
        private final T timed;

        public TimedData(T timed) {
            this.timed = timed;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            if (speed != 0) {
                // Example: play0 = 10000, rec0 = 50000, speed 2, item at 54000: due at 10000 +
                // 4000 / 2 = 12000, so at wall time 11000 the delay is 1000 ms.
                return unit.convert(play0 + (long) ((getTimestamp().getTime() - rec0) / speed) - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            } else {
                return Long.MAX_VALUE;
            }
        }

        @Override
        public int compareTo(Delayed o) {
            TimedData other = (TimedData) o;
            // Orders by timestamp, which matches delay order whenever speed is positive.
            return getTimestamp().compareTo(other.getTimestamp());
        }

        private Date getTimestamp() {
            return timed.getTimestamp();
        }
    }
}
