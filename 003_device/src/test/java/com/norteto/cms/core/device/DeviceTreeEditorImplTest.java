/*
 * Adds a panel through the device tree editor as a user whose group is not the root one. It then
 * checks that the panel is added to the world and that the user's group holds three permissions
 * built from the panel id.
 */
package com.norteto.cms.core.device;

import static org.junit.Assert.assertEquals;

import com.norteto.acl.api.AclDao;
import com.norteto.acl.api.User;
import com.norteto.cms.device.api.Panel;
import com.norteto.cms.device.api.WorldFolder;
import com.norteto.db.api.DbProvider;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.openide.util.Lookup;
import org.springframework.jdbc.core.JdbcTemplate;

public class DeviceTreeEditorImplTest {

    /** A tree editor outside the root group. */
    private static class Operator extends User {
        Operator() {
            super("op", "op");
        }

        @Override
        public String getGroup() {
            return "op";
        }

        @Override
        public boolean hasPrivilege(String privilege) {
            // Allows everything, so only the group the permissions go to is under test.
            return true;
        }
    }

    @Test
    public void panelAddedByNonRootUserIsPermittedToItsGroup() throws Exception {
        System.setProperty("netbeans.user", Files.createTempDirectory("userdir").toString());
        JdbcTemplate jdbc = new JdbcTemplate(Lookup.getDefault().lookup(DbProvider.class).getDatasource());
        Lookup.getDefault().lookup(AclDao.class); // creates the ACL tables
        // Creates the operator's group, named as getGroup returns it, before the editor writes
        // permissions for it.
        jdbc.update("INSERT INTO ACL_GROUPS VALUES ('op')");
        WorldFolder world = new WorldFolder();

        Panel panel = (Panel) new DeviceTreeEditorImpl(world).addConnectable(
                Map.of("type", "standinpanel", "address", "127.0.0.1", "port", "10001", "pin", "1234"), new Operator());

        assertEquals(List.of(panel), world.getContent());
        // Sorted by privilege, the plain id comes before the ones ending in #1 and #2.
        assertEquals(List.of("device." + panel.getId(), "device." + panel.getId() + "#1", "device." + panel.getId() + "#2"),
                jdbc.queryForList("SELECT PRIVILEGE FROM ACL_PERMISSIONS WHERE GROUP_NAME = 'op' ORDER BY PRIVILEGE", String.class));
    }
}
