/*
 * Wraps a ServerProvider and owns its child devices. The provider reports child keys through the
 * Callback, and doSetChildrenKeys rebuilds the ordered, unmodifiable map from them. Connect and
 * disconnect pass on to the children, after the provider on connect and before it on disconnect. A
 * loss reported by the provider only marks the server as lost, and the next connect disconnects
 * the provider before connecting again. After the first successful connect the server counts as
 * discovered.
 */
package com.norteto.cms.device.api;

import com.google.common.base.Strings;
import com.norteto.cms.device.spi.ServerProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A server holding child devices, built by {@link Devices} around the {@link ServerProvider} of
 * its plugin. The children are connected with the server and are not user-connectable.
 */
public final class Server extends NamedPart implements Connectable, Model {

    private final ServerProvider provider;
    /** Child devices by key, in order; replaced as a whole. */
    private volatile Map<String, Device> devices = Collections.emptyMap();
    private boolean discovered;
    private volatile boolean connected;
    private volatile boolean lost;

    Server(String id, ServerProvider provider) {
        this.id = id;
        this.provider = provider;
        // As in Panel, the callback is in place before the constructor returns.
        provider.initialize(new Callback());
    }

    public List<Device> getDevices() {
        // Returns a fresh list each call, so callers can iterate it while the map is being
        // replaced.
        return new ArrayList<>(devices.values());
    }

    public Map<String, Device> getDevicesMap() {
        return devices;
    }

    /**
     * Keeps the devices whose key stays, creates the new ones (id from idByKey, else a new one),
     * disposes the others.
     */
    void doSetChildrenKeys(List<String> keys, Map<String, String> idByKey) {
        List<Device> removed = new ArrayList<>();
        // The map is swapped under the lock; removed children are disconnected and disposed only
        // after the lock is left.
        synchronized (this) {
            Map<String, Device> newDevices = new LinkedHashMap<>();
            for (String key : keys) {
                Device d = devices.get(key);
                if (d == null) {
                    String childId = idByKey.get(key);
                    // A missing or empty id from idByKey gets a fresh UUID.
                    d = new Device(Strings.isNullOrEmpty(childId) ? Devices.newId() : childId,
                            provider.newDevice(key), false);
                }
                newDevices.put(key, d);
            }
            for (Device d : devices.values()) {
                // A child is removed when no key maps to it any more: keys [a,b] becoming [b,c]
                // keep b, create c and remove a.
                if (!newDevices.containsValue(d)) removed.add(d);
            }
            devices = Collections.unmodifiableMap(newDevices);
        }
        for (Device d : removed) {
            d.disconnect();
            d.dispose();
        }
        fireChange();
    }

    @Override
    public Device.Status connect() {
        // After a reported loss, the provider is disconnected before it reconnects.
        if (lost) {
            lost = false;
            provider.disconnect();
        }
        Device.Status s = provider.connect();
        // Any status other than SUCCESS leaves the server disconnected; children are connected
        // only on success, and their own results are ignored.
        connected = s == Device.Status.SUCCESS;
        if (connected) {
            discovered = true;
            for (Device d : getDevices()) d.connect();
        }
        fireChange();
        return s;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void disconnect() {
        // Children are disconnected first, then the provider.
        for (Device d : getDevices()) d.disconnect();
        provider.disconnect();
        connected = false;
        fireChange();
    }

    @Override
    public void dispose() {
        // Disposes only the children; the provider is not called here.
        for (Device d : getDevices()) d.dispose();
    }

    @Override
    public boolean isUserConnectable() {
        return true;
    }

    public Map<String, String> getSettings() {
        return provider.getSettings();
    }

    @Override
    String getDefaultName() {
        return provider.getDefaultName();
    }

    public boolean isDiscovered() {
        return discovered;
    }

    void setDiscovered(boolean discovered) {
        this.discovered = discovered;
    }

    private class Callback implements ServerProvider.ServerCallback {

        @Override
        public void connectionLost() {
            // Only a connected server can become lost, so repeated loss reports fire once.
            if (connected) {
                connected = false;
                lost = true;
                fireChange();
            }
        }

        @Override
        public void setRemoteName(String remoteName) {
            Server.this.setRemoteName(remoteName);
        }

        @Override
        public void changeDevices(List<String> keys) {
            // Keys reported by the provider carry no ids, so every new child gets a fresh one.
            doSetChildrenKeys(keys, Collections.<String, String>emptyMap());
        }
    }
}
