package com.norteto.cms.device.skeleton;

import com.norteto.util.thread.EvenMoreExecutors;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects to a device and gives access to one or more channels of data.
 * <p/>
 */
public abstract class AbstractStreamer {
    private static final Logger log = LoggerFactory.getLogger(AbstractStreamer.class);
    private static final ThreadGroup THREAD_GROUP = new ThreadGroup(EvenMoreExecutors.mainThreadGroup(), "streamers");
    private static final AtomicInteger counter = new AtomicInteger();
    /**
     * Every start creates a new Task, so an old thread still running after stop and start sees a
     * different task and exits.
     */
    private final AtomicReference<Task> task = new AtomicReference<Task>();
    /**
     * Held for the whole of a task's run, so a new task connects only after the old one has
     * disconnected.
     */
    private final Object runLock = new Object();

    /**
     * Starts the streamer on a daemon thread.
     *
     * @throws IllegalStateException If already started
     */
    public final void start() throws IllegalStateException {
        Task task = new Task();
        if (this.task.compareAndSet(null,task)) {
            Thread thread = new Thread(THREAD_GROUP, task, AbstractStreamer.class.getSimpleName() + "-" + counter.incrementAndGet());
            // Set before the thread starts so that interrupt has a thread to reach.
            task.setMyThread(thread);
            thread.setDaemon(true);
            thread.start();
        } else {
            throw new IllegalStateException("Already started");
        }
    }

    public final void stop() {
        // getAndSet means only one caller interrupts a given task.
        Task old = task.getAndSet(null);
        if (old != null) {
            old.interrupt();
        }
    }

    /**
     * Called to connect to the device.
     *
     * @throws IOException          I/O error
     * @throws InterruptedException Interrupted
     */
    protected abstract void connect() throws IOException, InterruptedException;

    /**
     * Called many times to get data from the device.
     *
     * @throws IOException          I/O error
     * @throws InterruptedException Interrupted
     */
    protected abstract void poll() throws IOException, InterruptedException;

    /**
     * Called if the connection to the device is lost.
     */
    protected abstract void connectionLost();

    /**
     * Called at the end of the task. Use it
     * to clean up resources.
     */
    protected abstract void disconnect();

    /**
     * Returns the exception's message if not null or its class name otherwise.
     */
    String expMsg(Exception ex) {
        // For example, an IOException without a message gives "IOException".
        if (ex.getMessage() == null) {
            return ex.getClass().getSimpleName();
        } else {
            return ex.getMessage();
        }
    }

    private final class Task implements Runnable {
        private Thread myThread;

        void setMyThread(Thread myThread) {
            this.myThread = myThread;
        }

        void interrupt() {
            myThread.interrupt();
        }

        @Override
        public void run() {
            synchronized (runLock) {
                try {
                    connect();
                    // Leaves the loop after the current poll once stop or a restart has replaced the
                    // task.
                    while (task.get() == this) {
                        poll();
                    }
                } catch (Exception ex) {
                    // Succeeds only if the task was not stopped. Clearing the task lets start be
                    // called again, and connectionLost is reported. After a stop, the exception is
                    // usually the interrupt stop caused, so it is only traced.
                    if (task.compareAndSet(this, null)) {
                        // Non-I/O exceptions are warnings with a stack trace. I/O exceptions get a
                        // stack trace only at debug level.
                        if (!(ex instanceof IOException)) {
                            log.warn("Exception in " + AbstractStreamer.this, ex);
                        } else {
                            if (log.isDebugEnabled()) {
                                log.debug("IOException in " + AbstractStreamer.this, ex);
                            } else {
                                log.info("IOException in {}: {}", AbstractStreamer.this, expMsg(ex));
                            }
                        }
                        connectionLost();
                    } else {
                        log.trace("(probably expected) Exception in " + AbstractStreamer.this, ex);
                    }
                } finally {
                    // Runs however run ends, including when connect itself fails.
                    disconnect();
                }
            }
        }
    }
}
