/*
 * Holds two independent mutable flags, one for events and one for alarms. The setters overwrite
 * them directly, with no validation and no change notification.
 */
package com.norteto.cms.device.api;

/**
 * Tells whether events and alarms are set.
 */
public class EvAlSettings {

    private boolean eventsSet;
    private boolean alarmsSet;

    public EvAlSettings(boolean eventsSet, boolean alarmsSet) {
        this.eventsSet = eventsSet;
        this.alarmsSet = alarmsSet;
    }

    public boolean isEventsSet() {
        return eventsSet;
    }

    public boolean isAlarmsSet() {
        return alarmsSet;
    }

    public void setEvents(boolean events) {
        this.eventsSet = events;
    }

    public void setAlarms(boolean alarms) {
        this.alarmsSet = alarms;
    }

}
