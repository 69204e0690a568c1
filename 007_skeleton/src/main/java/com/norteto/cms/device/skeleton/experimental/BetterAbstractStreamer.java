/*
 * Runs a subclass-supplied Poller on its own daemon thread. The thread connects, then polls for as
 * long as its Task is still the one held in the shared atomic reference, and disconnects on exit.
 * stop only clears that reference, so a blocking poll delays shutdown.
 */
package com.norteto.cms.device.skeleton.experimental;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BetterAbstractStreamer
{
	private static final Logger log = LoggerFactory.getLogger(BetterAbstractStreamer.class);
	private static final AtomicInteger counter = new AtomicInteger();
	
	private final AtomicReference<Task> task = new AtomicReference<>();

	protected abstract Poller newPoller();
	
	public final void start() throws IllegalStateException
	{
		Task task = new Task();
		// Only one task can be current at a time. After stop, start installs a fresh Task even if
		// the old thread is still finishing.
		if (this.task.compareAndSet(null, task))
		{
			Thread thread = new Thread(task, BetterAbstractStreamer.class.getSimpleName() + '-' + counter.incrementAndGet());
			thread.setDaemon(true);
			thread.start();
		}
		else
		{
			throw new IllegalStateException("Already started");
		}
	}
	
	public final void stop()
	{
		task.set(null);
	}
	
	private final class Task implements Runnable
	{
		@Override
		public void run()
		{
			Poller poller = newPoller();
			
			try
			{
				poller.connect();

				while (task.get() == this)
				{
					poller.poll();
				}
			}
			catch (IOException e)
			{
				// If stop already cleared the reference, the IOException is treated as a normal
				// shutdown, and neither a log nor connectionLost follows.
				if (task.compareAndSet(this, null))
				{
					if (log.isDebugEnabled())
					{
						log.debug("IOException in " + BetterAbstractStreamer.this, e);
					}
					else
					{
						log.info("IOException in {}: {}", BetterAbstractStreamer.this, e.getMessage());
					}
					
					poller.connectionLost();
				}
			}
			catch (Exception e)
			{
				task.compareAndSet(this, null);
				log.warn("Exception in " + BetterAbstractStreamer.this, e);
				poller.connectionLost();
			}
			finally
			{
				// This also runs when connect itself threw.
				poller.disconnect();
			}
		}
		
	}
	
	public interface Poller
	{
		void connect() throws IOException;
		void poll() throws IOException;
		void connectionLost();
		void disconnect();
	}
}
