package com.norteto.cms.device.skeleton;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Template for a server with one client connecting at a time.
 * <p/>
 */
public abstract class AbstractServer {
    private static final AtomicInteger counter = new AtomicInteger();
    /**
     * Holds the Task that is allowed to run. A Task whose reference no longer matches leaves its
     * loop.
     */
    private final AtomicReference<Task> task = new AtomicReference<Task>();

    /**
     * Starts the server on a daemon thread.
     *
     * @exception IllegalStateException If already started
     */
    public final void start() throws IllegalStateException {
        Task task = new Task();
        // Only one concurrent start can win. Any other call throws.
        if (this.task.compareAndSet(null, task)) {
            Thread thread = new Thread(task, AbstractStreamer.class.getSimpleName() + "-" + counter.incrementAndGet());
            thread.setDaemon(true);
            thread.start();
        } else {
            throw new IllegalStateException("Already started");
        }
    }

    /**
     * Signals the server to stop. The thread will finish soon, not necessarily immediately.
     */
    public final void stop() {
        // Nothing is interrupted. The loop ends only after the current accept or talk returns.
        this.task.set(null);
    }

    /**
     * Opens the port.
     * @throws java.io.IOException  Something bad happened
     */
    protected abstract void connect() throws IOException;

    /**
     * Accepts the clients.
     * @return Returns true as soon as the connection is established
     * @throws IOException  Something bad happened
     */
    protected abstract boolean accept() throws IOException;

    /**
     * While the connection is valid, sends and receives data.
     * Returns because of either an IOException, or because it is finished.
     * @throws IOException
     */
    protected abstract void talk() throws IOException;

    protected abstract void disconnect();

    /**
     * A client disconnected.
     */
    protected abstract void clientLost();

    private class Task implements Runnable {
        /**
         * Touched only by the server thread.
         */
        private boolean isConnected = false;

        @Override
        public void run() {
            while (task.get() == this) {
                try {
                    // The port opens once and stays open across clients. It reopens only after an
                    // IOException has closed it.
                    safeConnect();
                    // When accept returns false, the loop tries again without talking.
                    if (accept()) {
                        try {
                            talk();
                        } catch (IOException ex) {
                            // A failing client only counts as lost, and the port stays open.
                            clientLost();
                        }
                    }
                } catch (IOException ex) {
                    // A failure while connecting or accepting closes the port. The next iteration
                    // reopens it.
                    safeDisconnect();
                }
            }
            // The port is closed once the server is stopped.
            safeDisconnect();
        }

        private void safeConnect() throws IOException {
            if (!isConnected) {
                connect();
                isConnected = true;
            }
        }

        private void safeDisconnect() {
            if (isConnected) {
                disconnect();
                isConnected = false;
            }
        }
    }
}
