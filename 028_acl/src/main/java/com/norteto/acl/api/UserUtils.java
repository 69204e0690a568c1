package com.norteto.acl.api;

import org.openide.util.lookup.Lookups;

public final class UserUtils {

    private UserUtils() {
    }

    /** Prefix of the permission to see a device, channel or panel: prefix + id. */
    public static String devicePermissionPrefix() {
        return "device.";
    }

    public static String rootGroupName() {
        return "root";
    }

    /** True if the logged-in user holds all the privileges. */
    public static boolean hasUserPrivileges(String... privileges) {
        User u = Lookups.forPath("com-norteto-acl").lookup(User.class);
        if (u == null) return false;
        for (String p : privileges) {
            if (!u.hasPrivilege(p)) return false;
        }
        return true;
    }
}
