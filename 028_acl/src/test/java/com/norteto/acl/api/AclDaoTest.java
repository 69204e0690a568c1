/*
 * Runs AclDao against a new user directory and expects user admin to be in the root group, which
 * answers true for any privilege. It then grants privileges to a newly inserted group op and
 * checks one present and one absent privilege.
 */
package com.norteto.acl.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.openide.util.Lookup;
import org.springframework.jdbc.core.JdbcTemplate;
import com.norteto.db.api.DbProvider;

public class AclDaoTest {

    @Test
    public void firstUserIsRootAndGroupsGetPermissions() throws Exception {
        System.setProperty("netbeans.user", Files.createTempDirectory("userdir").toString());
        AclDao dao = Lookup.getDefault().lookup(AclDao.class);
        User admin = new User("admin", "admin");
        assertEquals("root", admin.getGroup());
        assertTrue(admin.hasPrivilege(UserUtils.devicePermissionPrefix() + "any"));

        new JdbcTemplate(Lookup.getDefault().lookup(DbProvider.class).getDatasource()).update(
                "INSERT INTO ACL_GROUPS VALUES ('op')");
        // The list repeats log, which addPermissions inserts only once.
        dao.addPermissions("op", Arrays.asList("log", "device.1", "log"));
        assertTrue(dao.hasPermission("op", "device.1"));
        assertFalse(dao.hasPermission("op", "gui_edit"));
    }
}
