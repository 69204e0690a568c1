/*
 * Checks that the connection manager retries a connect that throws and reconnects after a dropped
 * link. The connectable below throws on its first connect only and releases a semaphore on every
 * attempt. It fires a change event when the test clears its connected flag, and the manager must
 * answer that with a new connect.
 */
package com.norteto.cms.core.connect;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;

import com.norteto.cms.device.api.Connectable;
import com.norteto.cms.device.api.Device;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.Test;
import org.openide.util.ChangeSupport;

public class ConnectionManagerTest {

    /** Throws on the first connect, succeeds afterwards. */
    private static final class FlakyConnectable implements Connectable {
        /**
         * Gets one permit per connect call, thrown or not, so the test can wait for a given number
         * of attempts.
         */
        final Semaphore calls = new Semaphore(0);
        final AtomicInteger count = new AtomicInteger();
        final ChangeSupport cs = new ChangeSupport(this);
        /**
         * Volatile because connect may run on a different thread from the test, which reads and
         * clears the flag.
         */
        volatile boolean connected;

        @Override
        public Device.Status connect() {
            if (count.getAndIncrement() == 0) {
                calls.release();
                throw new IllegalStateException("device not answering");
            }
            connected = true;
            calls.release();
            return Device.Status.SUCCESS;
        }

        @Override public boolean isConnected() { return connected; }
        @Override public void disconnect() { connected = false; }
        @Override public void dispose() { }
        @Override public boolean isUserConnectable() { return true; }
        @Override public void addChangeListener(ChangeListener l) { cs.addChangeListener(l); }
        @Override public void removeChangeListener(ChangeListener l) { cs.removeChangeListener(l); }
    }

    @Test
    public void failedTryIsRetriedAndDroppedConnectionRestored() throws Exception {
        FlakyConnectable device = new FlakyConnectable();
        ConnectionManager.getDefault().tryConnectLater(device);
        // a throwing connect counts as UNREACHABLE: second try 3 s later succeeds
        assertTrue(device.calls.tryAcquire(2, 6, SECONDS));
        assertTrue(device.isConnected());

        // The count is already past zero, so the reconnect this triggers succeeds.
        device.connected = false;
        device.cs.fireChange();
        assertTrue(device.calls.tryAcquire(1, 6, SECONDS));
        assertTrue(device.isConnected());
    }
}
