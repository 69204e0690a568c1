/*
 * Holds the state that devices and panels share: an id, a lookup where the provider puts its
 * capability objects, the facades built from that lookup, and the connection state. connect and
 * disconnect call the subclass's doConnect and doDisconnect, then setStatus, which fires change
 * events and keeps one notifier told whether the link is up. Facades live in holders that are
 * invalidated when the lookup's matching instances change. A lost connection is only marked here,
 * and the provider is disconnected at the next connect.
 */
package com.norteto.cms.device.api;

import com.norteto.cms.device.impl.Holder;
import com.norteto.cms.device.impl.RelatedChannelSupport;
import com.norteto.cms.device.spi.LiveEventsCookie;
import com.norteto.cms.device.spi.StoredEventsCookie;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.openide.util.Lookup;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

/**
 * What Device and Panel share: id, names, the lookup of the provider's cookies with the facades
 * built on it, and the connection state.
 */
abstract class AbstractDeviceOrPanel extends NamedPart implements DeviceOrPanel {

    /**
     * Created per instance with this model as owner; Device forwards the provider's output changes
     * to it.
     */
    OutputSupport outputSupport;

    /**
     * addContent and removeContent change it, which fires the lookup listeners registered by
     * holder.
     */
    private final InstanceContent content = new InstanceContent();
    private final Lookup lookup = new AbstractLookup(content);
    /** Results are held so that their listeners stay alive. */
    private final List<Lookup.Result<?>> results = new ArrayList<>();
    private final RelatedChannelSupport relatedChannelSupport;
    private final Holder<Notifier> notifier;
    private final EvAlSettings evAlSettings = new EvAlSettings(false, false);
    private Notes notes;
    private boolean discovered;
    private volatile Device.Status status = Device.Status.USER_DISCONNECTED;
    /** Set when the provider reported a lost connection; it is cleaned up before reconnecting. */
    private volatile boolean lost;
    /** The notifier that has been told about the connection. */
    private Notifier connectedNotifier;

    AbstractDeviceOrPanel(String id) {
        this.id = id;
        outputSupport = new OutputSupport(this);
        // The default comes from defaultRelatedChannel, which subclasses override; Device returns
        // its first channel.
        relatedChannelSupport = new RelatedChannelSupport() {
            @Override
            protected Channel defaultRelatedChannel() {
                return AbstractDeviceOrPanel.this.defaultRelatedChannel();
            }
        };
        // Rebuilt on each change of the live-events cookies. It is null without one; otherwise the
        // existing Notifier keeps its identity and only its implementation is swapped, so
        // connectedNotifier stays the same object.
        notifier = holder(LiveEventsCookie.class, old -> {
            LiveEventsCookie c = lookup.lookup(LiveEventsCookie.class);
            if (c == null) return null;
            if (old == null) return new Notifier(c.getNotifierProvider(), this);
            old.setImplementation(c.getNotifierProvider());
            return old;
        });
    }

    /** A holder rebuilt whenever the lookup's instances of the cookie class change. */
    final <T> Holder<T> holder(Class<?> cookie, Holder.Factory<T> factory) {
        Holder<T> h = new Holder<>(factory);
        Lookup.Result<?> r = lookup.lookupResult(cookie);
        r.addLookupListener(ev -> {
            h.invalidate();
            if (isConnected()) syncNotifier();
        });
        // The result is queried once so that the lookup starts notifying the listener.
        r.allItems();
        results.add(r);
        return h;
    }

    abstract String getDefaultName();

    abstract Device.Status doConnect();

    abstract void doDisconnect();

    Channel defaultRelatedChannel() {
        return null;
    }

    // lookup

    public Lookup getLookup() {
        return lookup;
    }

    void addContent(Object o) {
        content.add(o);
    }

    void removeContent(Object o) {
        content.remove(o);
    }

    // connection

    @Override
    public Device.Status connect() {
        // A loss is cleaned up here by disconnecting first. The flag is cleared before that, so a
        // failed reconnect does not repeat the cleanup.
        if (lost) {
            lost = false;
            doDisconnect();
        }
        // An exception from doConnect propagates and leaves the status as it was.
        Device.Status s = doConnect();
        setStatus(s);
        return s;
    }

    @Override
    public void disconnect() {
        doDisconnect();
        setStatus(Device.Status.USER_DISCONNECTED);
    }

    /**
     * Ignored unless connected, so a failed attempt or a user disconnect is never turned into a
     * loss.
     */
    void connectionLost() {
        if (isConnected()) {
            lost = true;
            setStatus(Device.Status.UNREACHABLE);
        }
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isConnected() {
        return status == Device.Status.SUCCESS;
    }

    public Device.Status getConnectionStatus() {
        return status;
    }

    /**
     * Any call, even with an unchanged status, fires a change and statusChanged; SUCCESS also
     * marks the model as discovered.
     */
    private void setStatus(Device.Status s) {
        status = s;
        if (s == Device.Status.SUCCESS) {
            // what the provider reported while connecting is kept from now on
            discovered = true;
            syncNotifier();
        } else {
            Notifier n;
            // The notifier is taken and cleared under the lock but told outside it, so each
            // connected notifier gets one setConnected(false) even when two status changes race.
            synchronized (this) {
                n = connectedNotifier;
                connectedNotifier = null;
            }
            if (n != null) n.setConnected(false);
        }
        fireChange();
        statusChanged();
    }

    /** The nodes of a model's parts draw its connection state, so the parts fire too. */
    void statusChanged() {
    }

    /**
     * A null notifier, or one already told, is skipped. When the cookie is replaced while
     * connected, the holder returns the same Notifier, so no second setConnected(true) is sent.
     */
    private void syncNotifier() {
        Notifier n = notifier.get();
        synchronized (this) {
            if (n == null || n == connectedNotifier) return;
            connectedNotifier = n;
        }
        n.setConnected(true);
    }

    // facades

    @Override
    public Notifier getNotifier() {
        return notifier.get();
    }

    @Override
    public boolean hasStoredEvents() {
        return lookup.lookup(StoredEventsCookie.class) != null;
    }

    @Override
    public EventStorage getEventStorage() {
        StoredEventsCookie c = lookup.lookup(StoredEventsCookie.class);
        // Builds a new EventStorage on each call, over the provider's current storage.
        return c == null ? null : new EventStorage(c.getEventStorageProvider(), this);
    }

    // model

    @Override
    public DeviceOrPanel getParent() {
        // A model is its own parent, with number zero.
        return this;
    }

    @Override
    public int getNumber() {
        return 0;
    }

    @Override
    public Channel getRelatedChannel() {
        return relatedChannelSupport.getRelatedChannel();
    }

    @Override
    public void setRelatedChannel(Channel channel) {
        relatedChannelSupport.setRelatedChannel(channel);
    }

    public boolean isDiscovered() {
        return discovered;
    }

    void setDiscovered(boolean discovered) {
        this.discovered = discovered;
    }

    public abstract Map<String, String> getSettings();

    @Override
    public EvAlSettings getEvAlSettings() {
        return evAlSettings;
    }

    @Override
    public Notes getNotes() {
        return notes;
    }

    @Override
    public void setNotes(Notes notes) {
        this.notes = notes;
        fireChange();
    }

    // changes

    @Override
    public void fireChange() {
        changeSupport.fireChange();
    }
}
