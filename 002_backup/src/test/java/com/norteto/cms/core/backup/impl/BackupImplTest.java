/*
 * Saves a backup of a temporary user directory holding one media file and a world with a "Lobby"
 * zone, then restores it first with a wrong password and then with the right one. Backup reports
 * each save or restore on its callback, which puts the message and success flag into a one-slot
 * queue, so each result is polled before the next call starts. The world is installed through
 * WorldUtils before saving, and after the restore it is read back through Persistence and
 * compared.
 */
package com.norteto.cms.core.backup.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norteto.cms.core.backup.Backup;
import com.norteto.cms.device.api.WorldFolder;
import com.norteto.cms.device.api.Zone;
import com.norteto.cms.device.persistence.Persistence;
import com.norteto.cms.device.util.WorldUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.openide.util.Lookup;

public class BackupImplTest {

    /**
     * Capacity 1: ArrayBlockingQueue.add throws IllegalStateException when full, so a second
     * result arriving before the first is polled fails loudly instead of being lost.
     */
    private final BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(1);
    /**
     * Each result becomes a two-element array: index 0 holds the message, index 1 the Boolean
     * success flag.
     */
    private final Backup.BackupCallback callback = (message, ok) -> results.add(new Object[]{message, ok});

    @Test
    public void savedBackupRestoresWorldAndMediaOnlyWithItsPassword() throws Exception {
        File userDir = Files.createTempDirectory("userdir").toFile();
        System.setProperty("netbeans.user", userDir.getPath());
        File media = new File(userDir, "media/map.png");
        media.getParentFile().mkdirs();
        Files.write(media.toPath(), new byte[]{1, 2, 3});
        WorldFolder world = new WorldFolder();
        world.setRootZone(Zone.newRootZone());
        world.getRootZone().add(new Zone("Lobby", null));
        WorldUtils.setWorldFromOutside(world);
        Backup backup = Lookup.getDefault().lookup(Backup.class);

        // Matches temp-directory entries that contain a world.xml, i.e. unencrypted working
        // folders; the count taken before save must equal the count after it.
        FilenameFilter plainWorld = (dir, name) -> new File(dir, name + "/world.xml").exists();
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        int plainCopies = tmp.listFiles(plainWorld).length;
        backup.save(userDir.getPath(), "ws", "pw".toCharArray(), callback);
        Object[] saved = results.poll(30, TimeUnit.SECONDS);
        assertTrue((Boolean) saved[1]);
        // the unencrypted files the archive was made from are gone
        assertEquals(plainCopies, tmp.listFiles(plainWorld).length);
        // The save message spans several lines; its second line (index 1) is taken as the archive
        // path passed to restore.
        String zip = ((String) saved[0]).split("\n")[1];

        backup.restore(zip, "bad".toCharArray(), callback);
        assertFalse((Boolean) results.poll(30, TimeUnit.SECONDS)[1]);

        // Deleting the media file first means its bytes can only reappear from the archive.
        Files.delete(media.toPath());
        backup.restore(zip, "pw".toCharArray(), callback);
        assertTrue((Boolean) results.poll(30, TimeUnit.SECONDS)[1]);
        WorldFolder restored = Lookup.getDefault().lookup(Persistence.class).loadWorld();
        assertEquals("Lobby", ((Zone) restored.getRootZone().getContent().get(0)).getName());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(media.toPath()));
    }
}
