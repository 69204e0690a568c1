/*
 * A named user whose group is fetched lazily through the AclDao in the default Lookup, with
 * privileges granted either by membership in the root group or by a permission row for the group.
 */
package com.norteto.acl.api;

import org.openide.util.Lookup;

/** A user of the program; members of the root group hold every privilege. */
public class User {

    private final String name;
    private final String password;
    private String group;

    protected User(String name, String password) {
        this.name = name;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public synchronized String getGroup() {
        // A null result is not cached, so for a user without a group the query repeats on every
        // call.
        if (group == null) group = dao().groupOf(name);
        return group;
    }

    public boolean hasPrivilege(String privilege) {
        String g = getGroup();
        return UserUtils.rootGroupName().equals(g) || g != null && dao().hasPermission(g, privilege);
    }

    private static AclDao dao() {
        return Lookup.getDefault().lookup(AclDao.class);
    }
}
