package com.norteto.cms.device.api;

import java.util.EventListener;

/**
 * This interface should be implemented by objects that are interested to receive
 * <code>CountEvent</code>s.
 * <p>
 * Listeners should expect events of different origin, from panels to channels,
 * and they normally need to filter out events of uninteresting origin. To help
 * this task some convenience classes are provided which help to find the device
 * or the channel associated with the event: {@link DeviceOrPanel}.
 */
public interface CountListener extends EventListener {

    /**
     * Called just after a count event has occurred.
     */
    public void countEventReceived(CountEvent event);

}
