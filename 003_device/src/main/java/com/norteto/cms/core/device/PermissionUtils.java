/*
 * Visibility checks based on privilege strings, each formed from the device-permission prefix plus
 * a device id or a channel id. A device counts as visible when the user holds its own permission
 * or the permission of any of its channels. The two Guava predicates wrap these checks so callers
 * can filter collections.
 */
package com.norteto.cms.core.device;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.norteto.acl.api.User;
import com.norteto.acl.api.UserUtils;
import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.util.IdUtils;

public final class PermissionUtils {

    /**
     * Read once, when the class is initialized.
     */
    private static final String PREFIX = UserUtils.devicePermissionPrefix();

    private PermissionUtils() {}

    public static boolean canUserSeeChannel(Channel channel, User user) {
        return user.hasPrivilege(PREFIX + IdUtils.channelId(channel));
    }

    /**
     * A user holding only prefix+channelId for one channel still sees the device; a device with no
     * channels needs its own permission, because Iterables.any is false for an empty iterable.
     */
    public static boolean canUserSeeDevice(Device device, User user) {
        return user.hasPrivilege(PREFIX + device.getId())
                || Iterables.any(device.getChannels(), new CanSeeChannel(user));
    }

    public static Predicate<Device> devicePermissionPredicate(User u) {
        return new CanSeeDevice(u);
    }

    public static Predicate<Channel> channelPermissionPredicate(User u) {
        return new CanSeeChannel(u);
    }

    private static final class CanSeeChannel implements Predicate<Channel> {

        private final User u;

        public CanSeeChannel(User u) {
            this.u = u;
        }

        public boolean apply(Channel c) {
            return canUserSeeChannel(c, u);
        }
    }

    private static final class CanSeeDevice implements Predicate<Device> {

        private final User u;

        public CanSeeDevice(User u) {
            this.u = u;
        }

        public boolean apply(Device d) {
            return canUserSeeDevice(d, u);
        }
    }

}
