/*
 * Wraps a Connectable so that any Throwable from its methods, Errors included, is logged and
 * replaced by a fallback instead of reaching the caller. In that case connect reports UNREACHABLE,
 * the boolean queries report false, toString gives "???", and the void methods just return.
 * ConnectionQueue routes its device calls through it, so its executor tasks keep running when a
 * device misbehaves.
 */
package com.norteto.cms.core.connect;

import com.norteto.cms.device.api.Connectable;
import com.norteto.cms.device.api.Device;

import javax.swing.event.ChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SafeConnectable implements Connectable {

    private static final Logger log = LoggerFactory.getLogger(SafeConnectable.class);

    private final Connectable delegate;

    SafeConnectable(Connectable delegate) {
        this.delegate = delegate;
    }

    @Override
    public Device.Status connect() {
        try {
            return delegate.connect();
        } catch (Throwable t) {
            log.warn("Exception in Connectable API method", t);
            // UNREACHABLE makes a throwing device count as retryable in ConnectionQueue, so
            // retries continue within the remaining tries.
            return Device.Status.UNREACHABLE;
        }
    }

    @Override
    public boolean isConnected() {
        try {
            return delegate.isConnected();
        } catch (Throwable t) {
            log.warn("Exception in Connectable API method", t);
            // A throwing device counts as disconnected, which after a success makes
            // ConnectionQueue start reconnecting.
            return false;
        }
    }

    @Override
    public void disconnect() {
        try {
            delegate.disconnect();
        } catch (Throwable t) {
            log.warn("Exception in Connectable API method", t);
        }
    }

    @Override
    public void dispose() {
        try {
            delegate.dispose();
        } catch (Throwable t) {
            log.warn("Exception in Connectable API method", t);
        }
    }

    @Override
    public boolean isUserConnectable() {
        try {
            return delegate.isUserConnectable();
        } catch (Throwable t) {
            log.warn("Exception in Connectable API method", t);
            return false;
        }
    }

    @Override
    public void addChangeListener(ChangeListener changeListener) {
        try {
            delegate.addChangeListener(changeListener);
        } catch (Throwable t) {
            log.warn("Exception in Connectable API method", t);
        }
    }

    @Override
    public void removeChangeListener(ChangeListener changeListener) {
        try {
            delegate.removeChangeListener(changeListener);
        } catch (Throwable t) {
            log.warn("Exception in Connectable API method", t);
        }
    }

    @Override
    public String toString() {
        try {
            return delegate.toString();
        } catch (Throwable t) {
            log.warn("Exception in Connectable API method", t);
            // Keeps log calls that format this object from throwing.
            return "???";
        }
    }

    /**
     * ConnectionQueue checks change-event sources against this wrapped object rather than the
     * wrapper.
     */
    Connectable getDelegate() {
        return delegate;
    }

}
