package com.norteto.cms.device.api;

import com.norteto.cms.device.spi.TimelineCookie;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.event.ChangeListener;

import org.openide.util.ChangeSupport;
import org.openide.util.Lookup;

/**
 * The recorded intervals of the channels of a device, from its TimelineCookie. Listeners hear
 * when the cookie changes.
 */
public final class StorageTimeline {

    private final ChangeSupport changeSupport = new ChangeSupport(this);
    private final Device device;
    private final Lookup.Result<TimelineCookie> result;

    StorageTimeline(Device device) {
        this.device = device;
        result = device.getLookup().lookupResult(TimelineCookie.class);
        result.addLookupListener(ev -> changeSupport.fireChange());
        result.allItems();
    }

    /** Empty when the device has no timeline or nothing for the channel. */
    public List<StorageInterval> getIntervals(int channelIndex, Date from, Date to) {
        TimelineCookie c = device.getLookup().lookup(TimelineCookie.class);
        List<StorageInterval> intervals = c == null ? null
                : c.getStorageTimelineProvider().getIntervals(from, to).get(channelIndex);
        return intervals == null ? Collections.<StorageInterval>emptyList() : intervals;
    }

    public void addChangeListener(ChangeListener listener) {
        changeSupport.addChangeListener(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        changeSupport.removeChangeListener(listener);
    }
}
