/*
 * Wraps a Plugin so two device types are equal only when they share the same plugin instance,
 * while sorting and display use the plugin's localized name.
 */
package com.norteto.cms.device.api;

import com.norteto.cms.device.spi.Plugin;

/**
 * Identifies a device type by the plug-in providing it.
 */
public final class DeviceType implements Comparable<DeviceType> {

    private final Plugin plugin;

    DeviceType(Plugin plugin) {
        this.plugin = plugin;
    }

    Plugin getPlugin() {
        return plugin;
    }

    public String getInternalName() {
        return plugin.getInternalName();
    }

    public String getLocalizedName() {
        return plugin.getLocalizedName();
    }

    @Override
    public String toString() {
        return plugin.getLocalizedName();
    }

    @Override
    public int compareTo(DeviceType o) {
        // Orders by localized name, ignoring case, so "alpha" sorts before "Beta".
        return toString().compareToIgnoreCase(o.toString());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DeviceType) {
            DeviceType dt = (DeviceType)obj;
            return plugin == dt.plugin;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the plugin to match equals, which compares plugin identity.
        return plugin.hashCode();
    }

}
