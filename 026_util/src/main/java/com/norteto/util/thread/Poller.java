/*
 * Runs fetchData and then useData on a private single thread, first after the initial delay and
 * then one period after each poll ends, so one poller's polls never overlap. An exception from
 * fetching is turned into data by onFetchingException, and null data skips useData.
 */
package com.norteto.util.thread;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches data periodically and hands it on. Polls of one poller never overlap; null data is not
 * used. {@code start} after {@code stop} polls again; a second {@code start} does nothing.
 */
public abstract class Poller<T> {

    private static final Logger log = LoggerFactory.getLogger(Poller.class);

    private final long initialDelay;
    private final long period;
    private final TimeUnit unit;
    private ScheduledExecutorService executor;

    protected Poller(long initialDelay, long period, TimeUnit unit) {
        this.initialDelay = initialDelay;
        this.period = period;
        this.unit = unit;
    }

    public synchronized void start() {
        if (executor != null) return;
        // Each start makes a new executor, since a shut-down one cannot be reused; this is what
        // lets start after stop poll again.
        executor = new ScheduledThreadPoolExecutor(1,
                EvenMoreExecutors.namedThreadFactory(getClass().getSimpleName(), EvenMoreExecutors.mainThreadGroup()));
        executor.scheduleWithFixedDelay(this::poll, initialDelay, period, unit);
    }

    public synchronized void stop() {
        if (executor == null) return;
        // shutdownNow also interrupts a poll that is running.
        executor.shutdownNow();
        executor = null;
    }

    /** One poll now, if started. */
    public synchronized void forcePoll() {
        // The forced poll queues on the same single thread, so it waits for a poll that is
        // running.
        if (executor != null) executor.execute(this::poll);
    }

    private void poll() {
        try {
            T data;
            try {
                data = fetchData();
            } catch (Exception ex) {
                data = onFetchingException(ex);
            }
            if (data == null) return;
            try {
                useData(data);
            } catch (Exception ex) {
                onUsingException(ex, data);
            }
        } catch (RuntimeException ex) {
            log.warn("poll failed", ex);
        }
    }

    protected abstract T fetchData() throws Exception;

    protected abstract T onFetchingException(Exception ex);

    protected abstract void useData(T data);

    protected abstract void onUsingException(Exception ex, T data);
}
