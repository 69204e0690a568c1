/*
 * Tracks listeners per channel key and tells the caller when the overall set turns from empty to
 * non-empty or back, so the caller knows when to open or close a shared resource. All access is
 * synchronized, and queries return immutable copies that can be iterated while other threads
 * change registrations.
 */
package com.norteto.cms.device.skeleton;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Set;

/**
 * Keeping track of listeners for each channel.
 * <p/>
 */
public final class ChannelListenerSupport<Key, Listener> {

    /**
     * HashMultimap ignores a duplicate channel and listener pair, so the size does not change.
     */
    private final Multimap<Key, Listener> listeners = HashMultimap.create();

    public synchronized boolean addListener(Key channel, Listener listener) {
        int before = listeners.size();
        listeners.put(channel, listener);
        int after = listeners.size();
        // True only for the first listener across all channels; a duplicate add leaves the size
        // unchanged and returns false.
        return before == 0 && after == 1;
    }

    public synchronized boolean removeListener(Key channel, Listener listener) {
        int before = listeners.size();
        listeners.remove(channel, listener);
        int after = listeners.size();
        // True only when the last listener goes; removing an unknown pair changes nothing and
        // returns false.
        return before == 1 && after == 0;
    }

    public synchronized Set<Key> getKeys() {
        return ImmutableSet.copyOf(listeners.keySet());
    }

    public synchronized Collection<Listener> getListeners(Key key) {
        return ImmutableList.copyOf(listeners.get(key));
    }
}
