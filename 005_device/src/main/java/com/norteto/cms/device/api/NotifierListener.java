package com.norteto.cms.device.api;

import java.util.EventListener;

/**
 * Listener interface for a {@link Notifier}.
 *
 */
public interface NotifierListener
        extends EventListener {

    /**
     * Called synchronously by the Notifier. A RuntimeException thrown here is reported and does
     * not stop delivery to other listeners.
     */
    void notificationReceived(NotifierEvent event);
}
