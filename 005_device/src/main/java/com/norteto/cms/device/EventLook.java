package com.norteto.cms.device;

import com.norteto.cms.device.api.NotifierEvent;

import java.awt.Color;
import java.util.Set;

/**
 * The interface defines the look for device or panel events.
 */
public interface EventLook {
    
    /**
     * Returns a set of event types it supports.
     */
    public Set<String> getEventTypes();
    
    /**
     * Returns an user friendly description for the given event; for example
     * "Camera 05 lost video".
     * 
     * @param event the event
     * @return The event description or {@code null} if the event type is not 
     * supported.
     */
    public String getTypeDescription(NotifierEvent event);
    
    /**
     * Returns the color associated to the event.
     * 
     * @param event the event.
     * @return the color.
     */
    public Color getColor(NotifierEvent event);
    
}
