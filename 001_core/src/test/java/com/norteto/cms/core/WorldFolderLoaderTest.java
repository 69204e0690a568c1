/*
 * Loads the world through the layer path in an empty user directory, then checks that the
 * persistence service later returns a saved world with the same root zone id.
 */
package com.norteto.cms.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.norteto.cms.device.api.WorldFolder;
import com.norteto.cms.device.persistence.Persistence;

import java.nio.file.Files;

import org.junit.Test;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

public class WorldFolderLoaderTest {

    @Test
    public void layerWorldIsCreatedAndSavedOnFirstStart() throws Exception {
        System.setProperty("netbeans.user", Files.createTempDirectory("userdir").toString());
        WorldFolder world = Lookups.forPath("com-norteto-cms").lookup(WorldFolder.class);
        assertNotNull(world.getRootZone());

        Persistence persistence = Lookup.getDefault().lookup(Persistence.class);
        WorldFolder saved = null;
        // Polls every 100 ms, at most 50 times, so about five seconds; if nothing is ever saved,
        // saved stays null and the last assertion throws.
        for (int i = 0; i < 50 && saved == null; i++) {
            Thread.sleep(100);
            saved = persistence.loadWorld();
        }
        assertEquals(world.getRootZone().getId(), saved.getRootZone().getId());
    }
}
