/*
 * Keeps a channel active by writing an empty buffer after a fixed delay, on one scheduler thread
 * shared by every instance. start stores the channel and schedules the first write only when the
 * started flag moves from false to true. Each run then writes and schedules the next run only
 * while the channel is connected and the flag is still set, so stop or a dropped connection ends
 * the chain.
 */
package com.norteto.cms.plugin.tvt.net;

import com.norteto.cms.plugin.tvt.TvtPluginResources;
import com.norteto.util.thread.EvenMoreExecutors;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.Channels;

public class KeepAlive {

    /**
     * Static, so all connections share this single scheduler thread, and one slow write delays
     * every other keep-alive.
     */
    private static final ScheduledExecutorService exec
            = Executors.newSingleThreadScheduledExecutor(
                    EvenMoreExecutors.namedThreadFactory("TVT-Keepalive", TvtPluginResources.THREAD_GROUP));
    private Channel channel;
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final long delay;

    public KeepAlive(long delay) {
        this.delay = delay;
    }

    public void start(Channel channel) {
        this.channel = channel;
        if (started.compareAndSet(false, true)) {
            scheduleKeepAlive(delay);
        }
    }

    /**
     * Stops the chain without cancelling anything: the task already scheduled still runs once,
     * sees the cleared flag, and neither writes nor reschedules.
     */
    public void stop() {
        started.set(false);
    }

    private void scheduleKeepAlive(long delay) {
        exec.schedule(new Runnable() {

            @Override
            public void run() {
                // After an empty write the task reschedules itself with the delay given to the
                // constructor. With a delay of 7500, writes fall at about 7.5 s, 15 s, 22.5 s and
                // so on after start.
                if (channel.isConnected() && started.get()) {
                    Channels.write(channel, ChannelBuffers.buffer(0));
                    scheduleKeepAlive(KeepAlive.this.delay);
                }
            }
        }, delay, TimeUnit.MILLISECONDS);
    }
}
