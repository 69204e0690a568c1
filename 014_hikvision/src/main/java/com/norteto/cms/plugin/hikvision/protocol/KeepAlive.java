/*
 * Writes a PlaybackKeepAlive to the channel every 3000 ms on its own single-thread scheduler. Each
 * run schedules the next only while the channel is connected and started is set. The first start
 * creates the executor; later starts only swap the channel. After stop, a pending run finds
 * started false and schedules nothing more.
 */
package com.norteto.cms.plugin.hikvision.protocol;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.Channels;

/**
 * Keeps on sending "Keep Alive" interval to the IP Camera
 */
public class KeepAlive {
	private static final long KEEP_ALIVE_DELAY = 3000;
	private final AtomicBoolean started = new AtomicBoolean(false);
	private Channel channel;
	/**
	 * A new executor is created on each false-to-true start, so start after stop works again.
	 */
	private ScheduledExecutorService exec;
	
	
	public void start(Channel channel) {
		this.channel = channel;
		
		if (started.compareAndSet(false, true)) {
			exec = Executors.newSingleThreadScheduledExecutor();
			sendCommand();
		}
	}
	
	public void stop() {
		if (started.compareAndSet(true, false)) {
			exec.shutdown();
		}
	}
	
	public void sendCommand() {
		exec.schedule(new Runnable() {
			
			@Override
			public void run() {
				if (channel.isConnected() && started.get()) {
					Channels.write(channel, new PlaybackStreamCommandEncoder.PlaybackKeepAlive());
					
					// The next write is scheduled only after this one, so writes never overlap.
					sendCommand();
				}
			}
		}, KEEP_ALIVE_DELAY, TimeUnit.MILLISECONDS);
	}
}
