package com.norteto.cms.device.api;

/**
 * This interface should be implemented by objects that are interested to 
 * receive <code>AlertEvent</code>s. Listeners are registered
 * by {@link AlertNotifier#addAlertListener(AlertListener)}.
 * <p>
 * Listeners should expect events of different origin, from panels to channels, 
 * and they normally need to filter out events of uninteresting origin.
 */
public interface AlertListener {

    /**
     * Called just after an alert event has occurred.
     */
    public void alertEventReceived(AlertEvent event);
}
