package com.norteto.cms.device.api;

import com.norteto.cms.device.spi.NotifierProvider;
import com.norteto.cms.device.spi.SourceType;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.openide.util.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notifier is associated with one {@link DeviceOrPanel}
 */
public final class Notifier {

    private static final Logger log = LoggerFactory.getLogger(Notifier.class);

    /**
     * Copy-on-write, so fireEvent can iterate while listeners are added or removed, even from a
     * listener callback, without a ConcurrentModificationException.
     */
    private final List<NotifierListener> listeners;
    private final DeviceOrPanel connectable;
    private NotifierProvider impl;
    private boolean connected;
    private boolean started;

    Notifier(NotifierProvider impl, DeviceOrPanel connectable) {
        this.connectable = connectable;
        this.listeners = new CopyOnWriteArrayList<>();
        this.setImplementation(impl);
    }

    /**
     * The new provider gets its callback before it is swapped in. If the notifier is already
     * running, the old provider is stopped and the new one started, so the started flag stays
     * true. Failures are logged and do not abort the swap.
     */
    void setImplementation(NotifierProvider impl) {
        impl.initialize(new Callback());
        NotifierProvider oldImpl = this.impl;
        this.impl = impl;
        if (this.started) {
            try {
                oldImpl.stop();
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

    public DeviceOrPanel getConnectable() {
        return connectable;
    }

    /**
     * Add listener. If listener is already added, this method has no effect. In
     * any case, fires a change event on the connectable.
     *
     * @param listener listener to add
     *
     **/
    public void addNotifierListener(NotifierListener listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
        this.update();
    }

    /**
     * Remove listener. If listener is not contained into list or list is empty,
     * this method has no effect.
     *
     * @param listener listener to remove
     *
     */
    public void removeNotifierListener(NotifierListener listener) {
        this.listeners.remove(listener);
        this.update();
    }

    /**
     * @return {@code true} if listeners list contains a determinate listener,
     * {@code false} if not
     *
     * @param listener Listener target searched
     *
     */
    public boolean containsNotifierListener(NotifierListener listener) {
        return listeners.contains(listener);
    }

    /**
     * The connection event reaches listeners before update() may stop the provider. With no
     * listeners, it goes nowhere.
     */
    void setConnected(boolean connected) {
        this.connected = connected;
        // Fires a connection state event (connected/disconnected)
        if (this.connectable instanceof NotifierEventSource) {
            DeviceOrPanel dp = this.connectable;
            fireEvent(new NotifierEvent(dp,
                    new Date(), connected ? "CONNECTED" : "DISCONNECTED",
                    Collections.<String, String>emptyMap()));
        }
        this.update();
    }

    /**
     * The provider runs only while connected and with at least one listener. The started flag
     * prevents repeated start or stop calls. The flag flips before the call, so a start that
     * throws still counts as started. A change always fires on the connectable, even without a
     * state change.
     */
    private void update() {
        if (!this.connected || this.listeners.isEmpty()) {
            if (this.started) {
                this.started = false;
                try {
                    this.impl.stop();
                } catch (RuntimeException ex) {
                    log.warn("Exception stopping", ex);
                }
            }
        } else {
            if (!this.started) {
                this.started = true;
                try {
                    this.impl.start();
                } catch (RuntimeException ex) {
                    log.warn("Exception starting", ex);
                }
            }
        }
        this.connectable.fireChange();
    }

    /**
     * Dispatches an event to all listeners.
     *
     * @param event Event to dispatch
     */
    private void fireEvent(NotifierEvent event) {
        // A failing listener does not stop delivery to the others. Its exception is reported and
        // dropped.
        for (NotifierListener l : listeners) {
            try {
                l.notificationReceived(event);
            } catch (RuntimeException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
    }

    /**
     * Callback class.
     *
     */
    private class Callback implements NotifierProvider.NotifierCallback {

        @Override
        public void fire(SourceType sourceType, int sourceNumber, Date timestamp, String type,
                Map<String, String> media) {
            NotifierEventSource src = sourceType.getSource(connectable, sourceNumber);
            NotifierEvent event = new NotifierEvent(src, timestamp, type, media);
            fireEvent(event);
        }

        @Override
        public void fire(SourceType sourceType, String sourceId, Date timestamp, String type,
                Map<String, String> media) {
            NotifierEventSource src = sourceType.getSource(connectable, sourceId);
            NotifierEvent event = new NotifierEvent(src, timestamp, type, media);
            fireEvent(event);
        }

        @Override
        public void fire(Date timestamp, String type, Map<String, String> media) {
            NotifierEvent event = new NotifierEvent(connectable, timestamp, type, media);
            fireEvent(event);
        }
    }
}
