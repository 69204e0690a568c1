/*
 * Decides whether a device and every one of its channels pass UserUtils privilege checks, using
 * permission names built from a fixed prefix plus the device or channel id, and caches the
 * combined answer per device object.
 */
package com.norteto.cms.ui.device.nodes.filter;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.norteto.acl.api.UserUtils;
import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.util.IdUtils;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class DevicePermHelper {
    static final String PREFIX = UserUtils.devicePermissionPrefix();
    /**
     * Weak keys make Guava compare devices by identity, so equal but distinct Device objects each
     * load their own entry; with no expiry set, an answer stays cached until its device is
     * collected.
     */
    static LoadingCache<Device, Boolean> cache = CacheBuilder.newBuilder()
            .weakKeys()
            .build(new CacheLoader<Device, Boolean>() {
                @Override
                public Boolean load(Device device) throws Exception {
                    return loadImpl(device);
                }
            });

    private static Boolean loadImpl(Device dev) {
        // Starts from the device's own privilege and ANDs in each channel's, stopping at the first
        // denial; a device without channels depends only on its own id.
        boolean allowed = UserUtils.hasUserPrivileges(PREFIX + dev.getId());
        for (Channel c : (List<Channel>) (List) dev.getChannels()) {
            allowed &= UserUtils.hasUserPrivileges(PREFIX + IdUtils.channelId(c));
            if(false == allowed) {
                break;
            }
        }
        return allowed;
    }

    public Boolean canSeeAllDevice(Device device) {
        try {
            // A loader failure arrives as ExecutionException and becomes a denial, which Guava
            // does not store, so the next call loads again.
            return cache.get(device);
        } catch (ExecutionException ex) {
            // in case of error be strict
            return false;
        }
    }
}
