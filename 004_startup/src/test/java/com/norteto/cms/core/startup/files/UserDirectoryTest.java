/*
 * Puts a database file and a media file in an older sibling of the user directory, then checks
 * that import copies both into it. It then checks that restoring the backup configuration replaces
 * config with the contents of backup-config.
 */
package com.norteto.cms.core.startup.files;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.*;

public class UserDirectoryTest {

    @Test
    public void olderUserDirIsImportedAndBackupConfigRestored() throws Exception {
        // Keeps a user directory already given by the test run, and otherwise uses a new temporary
        // one.
        if (System.getProperty("netbeans.user") == null) {
            System.setProperty("netbeans.user", new File(Files.createTempDirectory("cms").toFile(), "user").getPath());
        }
        File user = new File(System.getProperty("netbeans.user"));
        user.mkdirs();
        File old = new File(user, "../1.0");
        new File(old, "db/data").mkdirs();
        Files.writeString(new File(old, "db/data/seg0").toPath(), "old database");
        new File(old, "media").mkdirs();
        Files.writeString(new File(old, "media/map.png").toPath(), "map");

        new UserDirectory().importFromOldVersion();

        assertEquals("old database", Files.readString(new File(user, "db/data/seg0").toPath()));
        assertEquals("map", Files.readString(new File(user, "media/map.png").toPath()));

        new File(user, "config/stale").mkdirs();
        new File(user, "backup-config/Windows2").mkdirs();
        new BackupConfiguration().restore();

        // The stale entry being gone shows that config is replaced, not merged.
        assertFalse(new File(user, "config/stale").exists());
        assertTrue(new File(user, "config/Windows2").isDirectory());
    }
}
