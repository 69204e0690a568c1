/*
 * Models a recorder or camera driven by its plugin's provider. The constructor hands the provider
 * a callback, through which the provider reports channels, sensors, outputs, names and a lost
 * connection. Channel and sensor lists are immutable snapshots, replaced under the device lock and
 * read without it by the getters, and channels are kept matched to a parallel list of ids.
 * Connecting and disconnecting go to the provider, while storage and playback abilities are read
 * from the cookies in the lookup. Every status change makes each channel and sensor fire.
 */
package com.norteto.cms.device.api;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.norteto.cms.device.impl.Holder;
import com.norteto.cms.device.spi.BackupVideoCookie;
import com.norteto.cms.device.spi.BackupVideoCookie2;
import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.device.spi.PlaybackSessionCookie;
import com.norteto.cms.device.spi.PlaybackVideoCookie;
import com.norteto.cms.device.spi.PlaybackVideoCookie2;
import com.norteto.cms.device.spi.TimelineCookie;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A recorder or camera, built by {@link Devices} around the {@link DeviceProvider} of its plugin.
 * Channels, sensors and outputs are created and changed by the provider through its callback.
 */
public final class Device extends AbstractDeviceOrPanel {

    /**
     * SUCCESS is the only connected status; a new model starts as USER_DISCONNECTED.
     */
    public enum Status {
        SUCCESS, UNREACHABLE, UNAUTHORIZED, INCOMPATIBLE, USER_DISCONNECTED
    }

    private final DeviceProvider provider;
    private final boolean userConnectable;
    private final Holder<PlaybackControl> playbackControl;
    private final StorageTimeline storageTimeline;
    /** Immutable snapshots, replaced together under the device lock. */
    private volatile List<Channel> channels = ImmutableList.of();
    /**
     * channelIds.get(i) is the id of channels.get(i): every writer either replaces both with lists
     * of the same size or changes only an id in place.
     */
    private volatile List<String> channelIds = ImmutableList.of();
    private volatile List<Sensor> sensors = ImmutableList.of();
    private String modelName;
    private String serialNumber;

    Device(String id, DeviceProvider provider, boolean userConnectable) {
        super(id);
        this.provider = provider;
        this.userConnectable = userConnectable;
        // Works like the notifier in the base class: null without a playback cookie, otherwise one
        // PlaybackControl whose implementation is swapped when the cookie changes.
        playbackControl = holder(PlaybackVideoCookie.class, old -> {
            PlaybackVideoCookie c = getLookup().lookup(PlaybackVideoCookie.class);
            if (c == null) return null;
            if (old == null) return new PlaybackControl(c.getPlaybackControlProvider());
            old.setImplementation(c.getPlaybackControlProvider());
            return old;
        });
        storageTimeline = new StorageTimeline(this);
        // The callback is handed over last, so any call the provider makes during initialize finds
        // the holders and the timeline in place.
        provider.initialize(new Callback());
    }

    /** Null or blank becomes null, other names are trimmed. */
    public static String sanitize(String name) {
        // Example: "  Lobby " gives "Lobby", and a string of spaces gives null.
        return Strings.emptyToNull(name == null ? null : name.trim());
    }

    @Override
    String getDefaultName() {
        return provider.getDefaultName();
    }

    @Override
    Status doConnect() {
        return provider.connect(true);
    }

    @Override
    void doDisconnect() {
        provider.disconnect();
    }

    @Override
    public void dispose() {
        // Drops every channel through the normal change path, so each channel is disposed and
        // listeners are notified; with no channels, nothing fires. The provider is not told.
        doChangeChannels(ImmutableList.<String>of());
    }

    @Override
    public boolean isUserConnectable() {
        return userConnectable;
    }

    @Override
    void statusChanged() {
        // Iterates the current snapshots, so list changes made during the loop do not affect it.
        channels.forEach(Channel::fireChange);
        sensors.forEach(Sensor::fireChange);
    }

    @Override
    public Map<String, String> getSettings() {
        return provider.getSettings();
    }

    @Override
    Channel defaultRelatedChannel() {
        // The volatile field is read once, so the check and the get use the same list.
        List<Channel> c = channels;
        return c.isEmpty() ? null : c.get(0);
    }

    // channels

    public List<Channel> getChannels() {
        return channels;
    }

    /**
     * Synchronized so that the id's position and the channel come from the same update. With ids
     * [a, b], b gives the second channel; an unknown id gives null, and a repeated id resolves to
     * its first position.
     */
    public synchronized Channel getChannel(String id) {
        int i = channelIds.indexOf(id);
        return i < 0 ? null : channels.get(i);
    }

    synchronized String getChannelId(Channel channel) {
        int i = channels.indexOf(channel);
        return i < 0 ? null : channelIds.get(i);
    }

    /**
     * Renames one id in place and keeps the channel object at that position; an unknown old id
     * changes nothing and fires nothing.
     */
    void changeChannelId(String oldId, String newId) {
        synchronized (this) {
            List<String> ids = new ArrayList<>(channelIds);
            int i = ids.indexOf(oldId);
            if (i < 0) return;
            ids.set(i, newId);
            channelIds = ImmutableList.copyOf(ids);
        }
        fireChange();
    }

    /** Keeps the channels whose id stays, creates the new ones and disposes the others. */
    void doChangeChannels(List<String> ids) {
        // Removed channels are collected under the lock, but they are disposed and the change is
        // fired only after the lock is released, so their code runs without the device lock.
        List<Channel> removed = new ArrayList<>();
        synchronized (this) {
            // An identical id list returns without firing an event.
            if (ids.equals(channelIds)) return;
            List<Channel> newChannels = new ArrayList<>();
            for (String id : ids) {
                // Matching is by id: old [a, b, c] and new [c, d] keep channel c, now first,
                // create a channel for d, and dispose a and b.
                int i = channelIds.indexOf(id);
                newChannels.add(i >= 0 ? channels.get(i) : new Channel(this));
            }
            for (Channel c : channels) {
                if (!newChannels.contains(c)) removed.add(c);
            }
            channelIds = ImmutableList.copyOf(ids);
            channels = ImmutableList.copyOf(newChannels);
        }
        for (Channel c : removed) c.dispose();
        fireChange();
    }

    /** The first size channels stay; a new channel gets its index as id. */
    void doChangeChannelsSize(int size) {
        // Ids are kept by position: [a, b, c] resized to 2 gives [a, b], and resized to 4 gives
        // [a, b, c, "3"]. The lock is released before doChangeChannels takes it again.
        List<String> ids = new ArrayList<>();
        synchronized (this) {
            for (int i = 0; i < size; i++) {
                ids.add(i < channelIds.size() ? channelIds.get(i) : Integer.toString(i));
            }
        }
        doChangeChannels(ids);
    }

    /**
     * Out-of-range indexes give null, which the callbacks ignore.
     */
    private Channel channel(int index) {
        List<Channel> c = channels;
        return index >= 0 && index < c.size() ? c.get(index) : null;
    }

    // sensors

    public List<Sensor> getSensors() {
        return sensors;
    }

    /**
     * Sensors have no ids and are kept by position: three sensors resized to one keep the first,
     * and resized to five gain two new ones. Dropped sensors are not disposed, and an equal size
     * fires nothing.
     */
    void doChangeSensorsSize(int size) {
        synchronized (this) {
            if (size == sensors.size()) return;
            List<Sensor> newSensors = new ArrayList<>(sensors.subList(0, Math.min(size, sensors.size())));
            while (newSensors.size() < size) newSensors.add(new Sensor(this));
            sensors = ImmutableList.copyOf(newSensors);
        }
        fireChange();
    }

    private Sensor sensor(int index) {
        List<Sensor> s = sensors;
        return index >= 0 && index < s.size() ? s.get(index) : null;
    }

    // outputs

    /** A list, in id order: 018's Logs reads it as one. */
    public List<Output> getOutputs() {
        // Builds a new copy on each call, so later output updates do not change it.
        return ImmutableList.copyOf(outputSupport.getOutputs().values());
    }

    public Output getOutput(String id) {
        return outputSupport.getOutput(id);
    }

    // discovery data

    public String getModelName() {
        return modelName;
    }

    void setModelName(String modelName) {
        // Fires only when the value differs, so the provider repeating the same name sends no
        // event.
        if (!Objects.equals(this.modelName, modelName)) {
            this.modelName = modelName;
            fireChange();
        }
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    void setSerialNumber(String serialNumber) {
        if (!Objects.equals(this.serialNumber, serialNumber)) {
            this.serialNumber = serialNumber;
            fireChange();
        }
    }

    /** A camera has a single channel; its views show only the device name. */
    public boolean isCamera() {
        // Follows the current channel count, so the answer can change whenever the provider
        // changes channels; zero or several channels mean not a camera.
        return channels.size() == 1;
    }

    // storage

    public boolean isStorageConnected() {
        return isConnected();
    }

    public boolean hasPlaybackVideo() {
        return getLookup().lookup(PlaybackVideoCookie.class) != null;
    }

    public boolean hasMultiChannelPlaybackVideo() {
        PlaybackVideoCookie2 c = getLookup().lookup(PlaybackVideoCookie2.class);
        // A PlaybackVideoCookie alone is not enough: the second cookie must exist and report
        // multiple channels.
        return c != null && c.isMultiChannel();
    }

    /** Playback video counts too: BackupRecorder then downloads over playback. */
    public boolean hasBackupVideo() {
        return getLookup().lookup(BackupVideoCookie.class) != null
                || getLookup().lookup(BackupVideoCookie2.class) != null || hasPlaybackVideo();
    }

    public boolean hasTimeline() {
        return getLookup().lookup(TimelineCookie.class) != null;
    }

    /** Null when the device has no playback. */
    public PlaybackControl getPlaybackControl() {
        return playbackControl.get();
    }

    public StorageTimeline getStorageTimeline() {
        return storageTimeline;
    }

    /** Null when the device has no playback sessions or not enough of them for the channels. */
    public StorageSession getStorageSession(List<Channel> channels) {
        PlaybackSessionCookie c = getLookup().lookup(PlaybackSessionCookie.class);
        // With a maximum of 4, four channels get a new session and five get null.
        if (c == null || channels.size() > c.getMaxStorageSessionNumber()) return null;
        return new StorageSession(channels, c.getPlaybackSessionProvider());
    }

    /**
     * Forwards the provider's reports to the device; an id or index the device does not know is
     * ignored rather than treated as an error.
     */
    private class Callback implements DeviceProvider.DeviceCallback {

        @Override
        public void connectionLost() {
            // A loss reported while not connected is ignored by the base class.
            Device.this.connectionLost();
        }

        @Override
        public void addContent(Object content) {
            Device.this.addContent(content);
        }

        @Override
        public void removeContent(Object content) {
            Device.this.removeContent(content);
        }

        @Override
        public void changeChannels(List<String> ids) {
            doChangeChannels(ids);
        }

        @Override
        public void changeChannelsSize(int size) {
            doChangeChannelsSize(size);
        }

        @Override
        public void changeSensorsSize(int size) {
            doChangeSensorsSize(size);
        }

        @Override
        public void changeOutputs(List<String> ids) {
            outputSupport.changeOutputs(ids);
        }

        @Override
        public void setChannelBroken(String id, boolean broken) {
            Channel c = getChannel(id);
            if (c != null) c.setBroken(broken);
        }

        @Override
        public void setChannelEnabled(String id, boolean enabled) {
            Channel c = getChannel(id);
            if (c != null) c.setEnabled(enabled);
        }

        @Override
        public void setChannelEnabled(int index, boolean enabled) {
            Channel c = channel(index);
            if (c != null) c.setEnabled(enabled);
        }

        @Override
        public void setChannelPTZ(String id, boolean ptz) {
            Channel c = getChannel(id);
            if (c != null) c.setPTZ(ptz);
        }

        @Override
        public void setChannelPTZ(int index, boolean ptz) {
            Channel c = channel(index);
            if (c != null) c.setPTZ(ptz);
        }

        @Override
        public void setChannelRemoteName(String id, String name) {
            Channel c = getChannel(id);
            if (c != null) c.setRemoteName(name);
        }

        @Override
        public void setChannelRemoteName(int index, String name) {
            Channel c = channel(index);
            if (c != null) c.setRemoteName(name);
        }

        @Override
        public void setModelName(String modelName) {
            Device.this.setModelName(modelName);
        }

        @Override
        public void setSerialNumber(String serialNumber) {
            Device.this.setSerialNumber(serialNumber);
        }

        @Override
        public void setRemoteName(String remoteName) {
            Device.this.setRemoteName(remoteName);
        }

        @Override
        public void setOutputEnabled(String id, boolean enabled) {
            Output o = getOutput(id);
            if (o != null) o.setEnabled(enabled);
        }

        @Override
        public void setOutputRemoteName(String id, String name) {
            Output o = getOutput(id);
            if (o != null) o.setRemoteName(name);
        }

        @Override
        public void setOutputStatus(String id, Output.Status status) {
            Output o = getOutput(id);
            if (o != null) o.setStatus(status);
        }

        @Override
        public void setOutputType(String id, Output.Type type) {
            Output o = getOutput(id);
            if (o != null) o.setType(type);
        }

        @Override
        public void setSensorEnabled(int index, boolean enabled) {
            Sensor s = sensor(index);
            if (s != null) s.setEnabled(enabled);
        }

        /**
         * Sets the id a sensor reports; the sensor stays at its position in the list.
         */
        @Override
        public void setSensorId(int index, String id) {
            Sensor s = sensor(index);
            if (s != null) s.setId(id);
        }

        @Override
        public void setSensorRemoteName(int index, String name) {
            Sensor s = sensor(index);
            if (s != null) s.setRemoteName(name);
        }
    }
}
