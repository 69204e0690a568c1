package com.norteto.cms.device.api;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry-point for registering device alert events listeners.
 * <p>
 * Listeners are registered using
 * {@link #addAlertListener(AlertListener)}.
 * This class takes care that a listener is actually registered only once.
 * <p>
 * <code>AlertNotifier</code> instance is retrieved using {@link #getDefault()}.
 */
public final class AlertNotifier {

    private static final Logger log =
            LoggerFactory.getLogger(AlertNotifier.class);
    /**
     * The single shared instance; the private constructor keeps it the only one.
     */
    private static final AlertNotifier INSTANCE = new AlertNotifier();

    private final List<AlertListener> listeners;
    
    public static AlertNotifier getDefault() {
        return INSTANCE;
    }
    
    private AlertNotifier() {
        // Copy-on-write lets the event thread iterate a snapshot while other threads add or remove
        // listeners.
        listeners = new CopyOnWriteArrayList<AlertListener>();
    }
    
    /**
     * Adds the specified <code>AlertListener</code> to receive alert events,
     * unless it is already registered.
     */
    public void addAlertListener(AlertListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /**
     * Removes the specified <code>AlertListener</code> so that it no longer 
     * is notified of changes in the alert state.
     */
    public void removeAlertListener(AlertListener listener) {
        listeners.remove(listener);
    }
    
    public boolean containsAlertListener(AlertListener listener) {
        return listeners.contains(listener);
    }
    
    /**
     * A null type or source throws NullPointerException at once, on the caller's thread, before
     * anything is queued.
     */
    void fire(Object source, String type) {
        final AlertEvent event = new AlertEvent(
                Preconditions.checkNotNull(type),
                Preconditions.checkNotNull(source));
        log.trace("firing new event {}", event);
        // Listeners are always called later on the Swing event dispatch thread, never on the
        // thread that fired.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                for (AlertListener lsn : listeners) {
                    try {
                        lsn.alertEventReceived(event);
                    } catch (RuntimeException ex) {
                        log.warn("exception in event listener", ex);
                    }
                }
            }
        });
    }

}
