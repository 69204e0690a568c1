/*
 * Relays count events from a device or panel provider to registered listeners, running the
 * provider only while the source is connected and at least one listener is registered. Adding or
 * removing a listener and changing the connection state each call update, which starts or stops
 * the provider on a transition and fires a change on the source. The provider can be swapped at
 * runtime, and refresh and setCounter run their provider call on a new thread each time.
 */
package com.norteto.cms.device.api;

import com.norteto.cms.device.spi.CountNotifierProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.openide.util.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CountNotifier {

    private static final Logger log = LoggerFactory.
            getLogger(CountNotifier.class);

    private final List<CountListener> listeners;
    private final DeviceOrPanel connectable;
    private CountNotifierProvider impl;

    private boolean connected;
    /**
     * True while the current provider has been started; keeps update from starting or stopping it
     * twice.
     */
    private boolean started;

    CountNotifier(CountNotifierProvider provider, DeviceOrPanel connectable) {
        this.connectable = connectable;
        listeners = new CopyOnWriteArrayList<CountListener>();
        setImplementation(provider);
    }

    void setImplementation(CountNotifierProvider impl) {
        // The new provider gets its callback before it becomes current. The previous one is
        // stopped and the new one started only when running; in the constructor started is still
        // false, so the null previous provider is never touched.
        impl.initialize(new Callback());
        CountNotifierProvider prevImpl = this.impl;
        this.impl = impl;
        if (started) {
            try {
                prevImpl.stop();
            } catch (RuntimeException ex) {
                log.warn("Exception stopping", ex);
            }
            try {
                impl.start();
            } catch (RuntimeException ex) {
                log.warn("Exception starting", ex);
            }
        }
    }

    /**
     * Adds a listener to receive Count events.
     */
    public void addCountListener(CountListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        update();
    }

    /**
     * Removes the specified CountEvent listener so that it no longer receives
     * count events.
     */
    public void removeCountListener(CountListener listener) {
        listeners.remove(listener);
        update();
    }

    public boolean containsCountListener(CountListener listener) {
        return listeners.contains(listener);
    }

    public void refresh() {
        // Runs on a fresh thread so the caller does not wait on the device; failures are only
        // printed.
        new Thread() {
            @Override
            public void run() {
                try {
                    impl.refresh();
                } catch (Exception ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
        }.start();
    }

    public void setCounter(final int value) {
        new Thread() {
            @Override
            public void run() {
                try {
                    impl.setCounter(value);
                } catch (Exception ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
        }.start();
    }

    void setConnected(boolean connected) {
        this.connected = connected;
        update();
    }

    private void update() {
        // Example: connected with zero listeners stops a started provider; adding the first
        // listener then starts it again and fires one change.
        if (connected && !listeners.isEmpty()) {
            if (!started) {
                started = true;
                try {
                    impl.start();
                } catch (RuntimeException ex) {
                    log.warn("Exception starting", ex);
                }
                connectable.fireChange();
            }
        } else {
            if (started) {
                started = false;
                try {
                    impl.stop();
                } catch (RuntimeException ex) {
                    log.warn("Exception stopping", ex);
                }
                connectable.fireChange();
            }
        }
    }

    private class Callback implements CountNotifierProvider.CountNotifierCallback {

        @Override
        public void fire(int counter, CountEvent.CountStatus status, int threshold) {
            // One event, with the device or panel as source, is shared by all listeners; a
            // listener that throws does not stop the others.
            CountEvent event = new CountEvent(connectable, counter, status, threshold);
            for (CountListener lsn : listeners) {
                try {
                    lsn.countEventReceived(event);
                } catch (RuntimeException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
        }

    }

}
