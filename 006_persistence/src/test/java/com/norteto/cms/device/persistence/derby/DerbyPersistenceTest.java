/*
 * Saves a new world through the Persistence service found in the default Lookup, changes it
 * afterwards, and checks that the later change is stored without a second explicit save.
 */
package com.norteto.cms.device.persistence.derby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norteto.cms.device.api.MapFolder;
import com.norteto.cms.device.api.Model;
import com.norteto.cms.device.api.WorldFolder;
import com.norteto.cms.device.api.Zone;
import com.norteto.cms.device.persistence.Persistence;

import java.nio.file.Files;

import org.junit.Test;
import org.openide.util.Lookup;

public class DerbyPersistenceTest {

    @Test
    public void freshWorldIsSavedAndLaterChangesToo() throws Exception {
        // A fresh temporary user directory keeps the store empty, so the first loadWorld must
        // return null.
        System.setProperty("netbeans.user", Files.createTempDirectory("userdir").toString());
        Persistence persistence = Lookup.getDefault().lookup(Persistence.class);
        assertNull(persistence.loadWorld());

        // a fresh world, as WorldFolderLoader saves it, with a folder added before the first save
        WorldFolder world = new WorldFolder();
        world.setRootZone(Zone.newRootZone());
        world.add(new MapFolder("Site", null, "site"));
        persistence.trySaveWorld(world);
        // The pauses give the saving side time to store the world and then to pick up the added
        // zone before the world is loaded again.
        Thread.sleep(1500);
        world.getRootZone().add(new Zone("Lobby", null));
        Thread.sleep(1500);

        // The MapFolder was added to the world, not to the root zone, so the root zone's first
        // child must be Lobby.
        Model child = persistence.loadWorld().getRootZone().getContent().get(0);
        assertEquals("Lobby", ((Zone) child).getName());
    }
}
