/*
 * Combines Connectable, Model and NotifierEventSource for devices and panels, adding access to
 * their notifier, stored events, event and alarm settings and notes.
 */
package com.norteto.cms.device.api;

/**
 * Common interface of devices and panels.
 */
public interface DeviceOrPanel extends Connectable, Model, NotifierEventSource {

    public Notifier getNotifier();

    public boolean hasStoredEvents();

    public EventStorage getEventStorage();

    public void fireChange();

    public EvAlSettings getEvAlSettings();

    public Notes getNotes();

    public void setNotes(Notes notes);
}
