/*
 * Serializes connection work for one Connectable. Connect, disconnect, dispose and change
 * notifications each become a task on its own executor, and those tasks read and write the
 * connection state. A connect that finds the device unreachable reschedules itself with growing
 * delays. A success or a disconnect cancels pending attempts, and a drop after a success starts an
 * endless reconnect loop.
 */
package com.norteto.cms.core.connect;

import com.norteto.cms.device.api.Connectable;
import com.norteto.cms.device.api.Device;
import com.norteto.util.thread.EvenMoreExecutors;
import com.norteto.util.thread.SingleQueueScheduledExecutorServiceFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ConnectionQueue implements ChangeListener {
    
    private static final Logger log = LoggerFactory.getLogger(ConnectionQueue.class);
    
    private static final int CORE_POOL_SIZE = 1;
    private static final int MAXIMUM_POOL_SIZE = 100;
    private static final long KEEP_ALIVE_TIME = 5;
    
    private static final ThreadGroup TG = new ThreadGroup(EvenMoreExecutors.mainThreadGroup(), "connection-manager");
    private static final SingleQueueScheduledExecutorServiceFactory EF
            = new SingleQueueScheduledExecutorServiceFactory(
                    CORE_POOL_SIZE,
                    MAXIMUM_POOL_SIZE,
                    KEEP_ALIVE_TIME, TimeUnit.SECONDS, 
                    EvenMoreExecutors.namedThreadFactory("ConnectionThread", TG),
                    EvenMoreExecutors.namedThreadFactory("ConnectionSchedulerThread", TG));
    
    private static final long MAX_DELAY = 60000;
    
    private static final int R_TRIES = Integer.MAX_VALUE;
    private static final long R_DELAY = 3000;
    private static final long R_INC = 3000;

    private final SafeConnectable connectable;
    private final ScheduledExecutorService executor;
    /**
     * Hands out increasing indexes: each Connect takes one when created, and cancelConnections
     * takes a fresh one, so every Connect created earlier has a smaller index.
     */
    private final AtomicLong counter;
    /**
     * True after a successful Connect until a Disconnect or a detected drop; StateChanged uses it
     * to tell a drop from a device that never connected.
     */
    private boolean wasConnected;
    //SAFE_TO_PUBLISH state
    private long cancellationIndex;

    ConnectionQueue(Connectable connectable) {
        this.connectable = new SafeConnectable(connectable);
        executor = EF.newSingleQueueScheduledExecutorService();
        counter = new AtomicLong();
        wasConnected = false;
        // Takes index 0, so the first Connect gets 1 and is not treated as cancelled.
        cancellationIndex = counter.getAndIncrement();
        this.connectable.addChangeListener(this);
    }
    
    /**
     * The returned future holds only this first attempt's status, or null if it was cancelled
     * before running; retries are new tasks whose futures are discarded.
     */
    public Future<Device.Status> connect(int tries, long delay, long inc) {
        assert tries > 0 && delay >= 0 && inc > 0;
        log.info("Connecting {} {}", connectable, new Delay(delay));
        return executor.schedule(new Connect(tries, delay, inc), delay, TimeUnit.MILLISECONDS);
    }

    public Future<?> disconnect() {
        log.info("Disconnecting {} now", connectable);
        return executor.submit(new Disconnect());
    }

    public Future<?> dispose() {
        log.info("Disposing {} now", connectable);
        return executor.submit(new Dispose());
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        assert event.getSource() == connectable.getDelegate();
        // Handed to the executor so wasConnected is read on its thread, not on the notifying one.
        executor.submit(new StateChanged());
    }
    
    /**
     * May only be called in the executor thread, otherwise the SAFE_TO_PUBLISH
     * state is invalidated.
     */
    private void cancelConnections() {
        cancellationIndex = counter.getAndIncrement();
    }
    
    private class Connect implements Callable<Device.Status> {
        
        private final int tries;
        private final long delay;
        private final long inc;
        private final long index;

        Connect(int tries, long delay, long inc) {
            this.tries = tries;
            this.delay = delay;
            this.inc = inc;
            index = counter.getAndIncrement();
        }
        
        @Override
        public Device.Status call() {
            // Any success or disconnect since this task was created makes it a no-op.
            if (index < cancellationIndex) {
                return null;
            }
            Device.Status status = connectable.connect();
            if (status == Device.Status.SUCCESS) {
                wasConnected = true;
                cancelConnections();
            } else if (status == Device.Status.UNREACHABLE && tries > 1) {
                // The delay grows by inc while inc doubles, capped at MAX_DELAY: from delay 0 and
                // inc 3000, attempts wait 0, 3000, 9000, 21000, 45000, then 60000 each.
                if (delay + inc < MAX_DELAY) {
                    connect(tries - 1, delay + inc, inc * 2);
                } else {
                    connect(tries - 1, MAX_DELAY, inc);
                }
            } else {
                log.info("Giving up connecting {}", connectable);
            }
            return status;
        }
    }

    private class Disconnect implements Runnable {

        @Override
        public void run() {
            connectable.disconnect();
            wasConnected = false;
            cancelConnections();
        }
    }

    private class Dispose implements Runnable {

        @Override
        public void run() {
            // Removed first so the disconnect below does not queue a StateChanged.
            connectable.removeChangeListener(ConnectionQueue.this);
            connectable.disconnect();
            connectable.dispose();
            executor.shutdownNow();//cancel old waiters, they won't get executed
        }
    }

    private class StateChanged implements Runnable {

        @Override
        public void run() {
            // Clearing wasConnected stops further events from starting a second loop; R_DELAY and
            // R_INC give waits of 3000, 6000, 12000, 24000, 48000, then 60000.
            if (wasConnected && !connectable.isConnected()) {
                wasConnected = false;
                connect(R_TRIES, R_DELAY, R_INC);
            }
        }
    }
}
