/*
 * Reads messages from one DahuaChannel on its own daemon thread until stop is called or a read
 * fails, then closes the channel. The controlling thread and the reader share a volatile stopped
 * flag. start clears the flag and launches the thread, and stop sets it and closes the channel. An
 * IOException raised after stopping is therefore treated as expected and not reported. Other
 * failures go to the optional listener.
 */
package com.norteto.cms.plugin.dvrdahua.net;

import com.norteto.cms.device.spi.ConnectionListener;
import com.norteto.cms.plugin.dvrdahua.DahuaPluginResources;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads messages from a channel on its own daemon thread until stopped.
 * 
 *
 */
public final class MessagePoller {
	
	private static final Logger log = LoggerFactory.getLogger(MessagePoller.class);
	
	/**
	 * Shared by all instances, so thread names get increasing numbers such as MessagePoller-1 and
	 * MessagePoller-2.
	 */
	private static final AtomicInteger counter = new AtomicInteger();
	
	private final DahuaChannel channel;
	private final int timeout;
	private final ConnectionListener listener;
	private volatile boolean stopped;
	
	public MessagePoller(DahuaChannel channel, int timeout) {
		this(channel, timeout, null);
	}
	
	public MessagePoller(DahuaChannel channel, int timeout, ConnectionListener listener) {
		this.channel = channel;
		this.timeout = timeout;
		this.listener = listener;
		// A new poller counts as stopped, and the assertions in start and stop require the two
		// calls to alternate.
		this.stopped = true;
	}
	
	public final void start() {
		assert(stopped);
		stopped = false;
		Thread t = new Thread(DahuaPluginResources.THREAD_GROUP, new Task());
		t.setName(MessagePoller.class.getSimpleName() + "-" + counter.incrementAndGet());
		t.setDaemon(true);
		t.start();
	}
	
	public final void stop() {
		assert(!stopped);
		stopped = true;
		safeClose(channel);
	}
	
	/**
	 * Close can run twice, once from stop and once in the reader's finally, so close errors are
	 * only traced.
	 */
	private static void safeClose(DahuaChannel ch) {
		try {
			ch.close();
		}
		catch (Exception e) {
			log.trace("Closing channel: " + e.getMessage());
		}
	}

	// ----------------------
	
	private final class Task implements Runnable {
		@Override
		public void run() {
			try {
				while (!stopped) {
					channel.readMessage(timeout);
				}
			}
			catch (IOException e) {
				// Closing the channel in stop makes the pending read throw. Checking the flag
				// keeps that expected failure from being reported as a lost connection.
				if (!stopped) {
					if (log.isDebugEnabled()) {
						log.debug("IOException in " + Thread.currentThread(), e);
					}
					else {
						log.info("IOException in {}: {}", Thread.currentThread(), e.getClass());
					}
					connectionLost();
				}
			}
			catch (Exception e) {
				log.warn("Exception in " + Thread.currentThread(), e);
				connectionLost();
			}
			finally {
				safeClose(channel);
			}
		}
		
		/**
		 * With the two-argument constructor the listener is null, and failures are only logged.
		 */
		private void connectionLost() {
			if (listener != null) {
				listener.connectionLost();
			}
		}
		
		@Override
		public String toString() {
			return MessagePoller.this.toString();
		}
	}
}
