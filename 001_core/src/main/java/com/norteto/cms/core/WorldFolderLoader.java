/*
 * Lazily provides one shared WorldFolder for the process. The first getWorld call loads it through
 * the Persistence service from the default Lookup. If loading throws or yields null, it builds and
 * saves a fresh world with a new root zone instead. Otherwise it asks the ConnectionManager to
 * connect, in the background, each loaded Connectable that reports itself user-connectable. Later
 * calls return the cached instance.
 */
package com.norteto.cms.core;

import com.google.common.base.Function;
import com.norteto.cms.core.connect.ConnectionManager;
import com.norteto.cms.device.api.Connectable;
import com.norteto.cms.device.api.WorldFolder;
import com.norteto.cms.device.api.Zone;
import com.norteto.cms.device.persistence.Persistence;
import com.norteto.cms.device.util.WorldUtils;

import org.openide.util.Lookup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages loading and saving data from and to a root world folder,
 * including all devices.
 * @see WorldFolder
 * @see Persistence
 */
public class WorldFolderLoader {
    
    private static final Logger log = LoggerFactory.getLogger(WorldFolderLoader.class);
     
    /**
     * Written only inside the synchronized getWorld, which guards the lazy initialization.
     */
    private static WorldFolder world;
    
    public static synchronized WorldFolder getWorld() {
        if (world == null) {
            try {
                world = Lookup.getDefault().lookup(Persistence.class).loadWorld();
            } catch (Exception ex) {
                // Any exception leaves world null, so the fallback below replaces it.
                log.warn("Unable to deserialize the models, resetting.", ex);
            }
            if (world == null) {
                world = getDefaultWorld();
                Lookup.getDefault().lookup(Persistence.class).trySaveWorld(world);
            } else {
                // Only a loaded world gets connection attempts; a fresh default world skips this
                // step.
                WorldUtils.applyOnModelsFromUIWorld(world, true, new TryConnect(), Connectable.class);
            }
        }
        return world;
    }
    
    private static final class TryConnect implements Function<Connectable, Void> {
        @Override
        public Void apply(Connectable connectable) {
            if (connectable.isUserConnectable()) {
                ConnectionManager.getDefault().tryConnectLater(connectable);
            }
            return null;
        }   
    }
    
    private static WorldFolder getDefaultWorld() {
        WorldFolder folder = new WorldFolder();
        folder.setRootZone(Zone.newRootZone());
        return folder;
    } 
    
    private WorldFolderLoader() {}
}
