/*
 * Runs a video source on its own daemon thread: start stores the settings and launches a task that
 * connects with them, then calls poll repeatedly until stop sets a flag, and always calls
 * disconnect at the end. An IOException after stop counts as part of shutdown and is not reported;
 * any other failure is logged and reported to the optional ConnectionListener.
 */
package com.norteto.cms.device.skeleton;

import com.norteto.cms.device.spi.ConnectionListener;
import com.norteto.cms.device.spi.VideoStreamProvider2;
import com.norteto.cms.device.spi.VideoStreamSettings;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ThreadedVideoStreamProvider
        implements VideoStreamProvider2
{
    private static final Logger log = LoggerFactory.getLogger(ThreadedVideoStreamProvider.class);
    private static final AtomicInteger counter = new AtomicInteger();
    private final ConnectionListener listener;
    /**
     * Set before start launches the thread, and Thread.start makes the writes visible to the task
     * without volatile.
     */
    private VideoStreamCallback2 callback;
    private VideoStreamSettings settings;
    /**
     * Volatile because stop writes it from another thread; it is never cleared, so a stopped
     * instance does not poll again.
     */
    private volatile boolean stopped;

    public ThreadedVideoStreamProvider()
    {
        this(null);
    }

    public ThreadedVideoStreamProvider(ConnectionListener listener)
    {
        this.listener = listener;
        callback = null;
        settings = null;
        stopped = false;
    }

    @Override
    public final void initialize(VideoStreamCallback2 callback)
    {
        assert this.callback == null;
        this.callback = callback;
    }

    @Override
    public final void start(VideoStreamSettings settings)
    {
        assert callback != null;
        assert this.settings == null;
        this.settings = settings;
        Thread thread = new Thread(new Task());
        thread.setName(ThreadedVideoStreamProvider.class.getSimpleName() + "-" + counter.incrementAndGet());
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public final void stop()
    {
        assert callback != null;
        assert settings != null;
        assert !stopped;
        // No interrupt is sent, so the thread exits only after the current poll returns or throws.
        stopped = true;
    }

    protected abstract void connect(VideoStreamSettings settings) throws IOException;

    protected abstract void poll(VideoStreamCallback2 callback) throws IOException;

    protected abstract void disconnect();

    private final class Task
            implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                connect(settings);
                while (!stopped)
                {
                    poll(callback);
                }
            }
            catch (IOException ex)
            {
                // An IOException after stop usually comes from tearing the connection down, so it
                // is neither logged nor reported.
                if (!stopped)
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("IOException in " + this, ex);
                    }
                    else
                    {
                        log.info("IOException in {}: {}", this, ex.getMessage());
                    }
                    // Reported only for failures while still running.
                    connectionLost();
                }
            }
            catch (Exception ex)
            {
                log.warn("Exception in " + this, ex);
                // Unlike an IOException, any other exception is reported even after stop.
                connectionLost();
            }
            finally
            {
                disconnect();
            }
        }

        private void connectionLost()
        {
            if (listener != null)
            {
                listener.connectionLost();
            }
        }

        @Override
        public String toString()
        {
            // Delegates so log lines name the provider rather than this task.
            return ThreadedVideoStreamProvider.this.toString();
        }
    }
}
