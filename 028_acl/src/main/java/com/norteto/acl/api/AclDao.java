/*
 * Reads and writes the ACL tables through one JdbcTemplate. The constructor brings module
 * com-norteto-acl to schema version 1 before any query can run. Grants and lookups then use plain
 * SQL against ACL_PERMISSIONS and ACL_USERS.
 */
package com.norteto.acl.api;

import com.norteto.db.api.DbProvider;
import java.util.List;
import org.openide.util.Lookup;
import org.springframework.jdbc.core.JdbcTemplate;

/** Users, groups and the privileges granted to groups, kept in the program's database. */
public class AclDao {

    private final JdbcTemplate jdbc;

    public AclDao() {
        DbProvider db = Lookup.getDefault().lookup(DbProvider.class);
        db.updateDb("com-norteto-acl", 1, AclDao.class, "acl-initialize");
        jdbc = new JdbcTemplate(db.getDatasource());
    }

    /** Grants the permissions the group does not have yet. */
    public synchronized void addPermissions(String group, List<String> permissions) {
        // Each check sees the inserts made earlier in the loop, so a privilege listed twice, as
        // log in [log, device.1, log], is inserted once.
        for (String p : permissions) {
            if (!hasPermission(group, p)) {
                jdbc.update("INSERT INTO ACL_PERMISSIONS (GROUP_NAME, PRIVILEGE) VALUES (?, ?)", group, p);
            }
        }
    }

    boolean hasPermission(String group, String privilege) {
        return jdbc.queryForInt("SELECT COUNT(*) FROM ACL_PERMISSIONS WHERE GROUP_NAME = ? AND PRIVILEGE = ?",
                group, privilege) > 0;
    }

    String groupOf(String user) {
        List<String> l = jdbc.queryForList("SELECT GROUP_NAME FROM ACL_USERS WHERE NAME = ?", String.class, user);
        // A user with no row gets null; with several rows, the first one returned wins.
        return l.isEmpty() ? null : l.get(0);
    }
}
