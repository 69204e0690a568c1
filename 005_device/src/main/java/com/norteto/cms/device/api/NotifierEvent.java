/*
 * Carries one notification: its source (a channel or the device or panel itself), an event time, a
 * type string and named media values, plus the local time the event was built. The constructor
 * copies the media into an immutable map without null entries. Custom serialization writes the
 * source as a parent id, a source id and an optional source type, and reading resolves these
 * against the current device and panel list.
 */
package com.norteto.cms.device.api;

import com.google.common.collect.ImmutableMap;
import com.norteto.cms.device.spi.MediaCookie;
import com.norteto.cms.device.spi.MediaProvider;
import com.norteto.cms.device.spi.SourceType;
import com.norteto.cms.device.util.WorldUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Event sent by a {@link Notifier}. {@code source} can be a channel or the
 * DeviceOrPanel itself.
 */
public final class NotifierEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * Times are kept as epoch milliseconds so each getter hands out a new Date.
     */
    private long timestamp;
    private long receivingTime;
    private String type;
    private Map<String, String> media;

    NotifierEvent(NotifierEventSource source, Date timestamp, String type, Map<String, String> media) {
        super(source);
        // A null timestamp throws NullPointerException here.
        this.timestamp = timestamp.getTime();
        // Set from the local clock when the event is built, not passed in by the caller.
        this.receivingTime = System.currentTimeMillis();
        this.type = type;
        if (media != null) {
            Map<String, String> map = new HashMap<>();
            Iterator<String> it = media.keySet().iterator();
            String name;
            while (it.hasNext()) {
                name = it.next();
                // Entries with a null key or value are dropped, so {a=1, b=null} becomes {a=1};
                // Guava's ImmutableMap.copyOf rejects nulls, so this filter must run first.
                if ((name != null) && (media.get(name) != null)) {
                    map.put(name, media.get(name));
                }
            }
            this.media = ImmutableMap.copyOf(map);
        } else {
            // Null media becomes an empty map, so the media getters never see a null map.
            this.media = Collections.emptyMap();
        }
    }

    @Override
    public NotifierEventSource getSource() {
        return (NotifierEventSource) super.getSource();
    }

    public Map<String, String> getMedia() {
        return Collections.unmodifiableMap(media);
    }

    public String getMedia(String name) {
        return media.get(name);
    }

    public DeviceOrPanel getModel() {
        return getSource().getParent();
    }

    public MediaFetcher getMediaFetcher() {
        MediaCookie mc;
        // Any model that is not a Device goes to the Panel branch; another type would throw
        // ClassCastException there.
        if (getModel() instanceof Device) {
            mc = ((Device) getModel()).getLookup().lookup(MediaCookie.class);
        } else {
            mc = ((Panel) getModel()).getLookup().lookup(MediaCookie.class);
        }
        if (mc != null) {
            MediaProvider provider = mc.getMediaProvider();
            if (provider != null) {
                return new MediaFetcher(provider);
            }
        }
        // Null when the model has no MediaCookie or the cookie has no provider.
        return null;
    }

    public int getNumber() {
        return getSource().getNumber();
    }

    public Date getTimestamp() {
        return new Date(timestamp);
    }

    public Date getReceivingTime() {
        return new Date(receivingTime);
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Event");
        sb.append("; ").append(getTimestamp());
        sb.append("; ").append(getType());
        // Only media values are printed, not their names.
        sb.append(" ").append(media.values());
        return sb.toString();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeLong(this.timestamp);
        out.writeLong(this.receivingTime);
        out.writeObject(this.type);
        out.writeObject(this.media);
        // NotifierEvent source
        out.writeObject(this.getSource().getParent().getId()); // DeviceOrPanel ID
        out.writeObject(this.getSource().getId()); // Channel ID
        // NotifierEventSource type
        if (this.getSource() != this.getSource().getParent()) { // Can be Channel or Device
            out.writeObject(SourceType.fromSourceClass(this.getSource().getClass()));
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Properties
        this.timestamp = in.readLong();
        this.receivingTime = in.readLong();
        this.type = (String) in.readObject();
        this.media = (Map<String, String>) in.readObject();
        // NotifierEventSource
        String parentId = (String) in.readObject();
        String sourceId = (String) in.readObject();
        // NotifierEventSource type
        Object sourceTypeName = null;
        try {
            // When no type was written, this read fails and the exception is swallowed, leaving
            // null so the source becomes the device or panel itself.
            sourceTypeName = in.readObject();
        } catch (IOException | ClassNotFoundException ex) {
        }
        List<DeviceOrPanel> list = WorldUtils.deviceOrPanelList();
        // The first device or panel whose id equals parentId wins; if none matches, no source is
        // assigned.
        for (DeviceOrPanel deviceOrPanel : list) {
            if (deviceOrPanel.getId().equals(parentId)) {
                if (sourceTypeName != null) {
                    // The stored type name maps back to a SourceType constant, which finds the
                    // source with sourceId under the matched parent.
                    this.source = SourceType.valueOf(sourceTypeName.toString()).getSource(deviceOrPanel, sourceId);
                } else {
                    this.source = deviceOrPanel;
                }
                break;
            }
        }
    }
}
