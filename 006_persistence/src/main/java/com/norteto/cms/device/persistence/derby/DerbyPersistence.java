/*
 * Maps the Persistence calls onto PersistenceManager and DerbyProvider. Loading reads the stored
 * XML bytes, parses them and registers change listeners on the parsed world. Saving first detaches
 * those listeners and then writes at once.
 */
package com.norteto.cms.device.persistence.derby;

import com.norteto.cms.device.api.Devices;
import com.norteto.cms.device.api.WorldFolder;
import com.norteto.cms.device.persistence.Persistence;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;

public class DerbyPersistence implements Persistence {
    
    private final DerbyProvider derby;

    public DerbyPersistence() throws SQLException {
        derby = new DerbyProvider();
    }

    @Override
    public synchronized WorldFolder loadWorld() throws IOException {
        byte[] data = derby.loadData();
        // When loadData gives null, null is returned and no listeners are started.
        if (data != null) {
            WorldFolder wf = Devices.fromXml(new ByteArrayInputStream(data));
            PersistenceManager.getDefault().startListenWorld(wf);
            return wf;
        }
        return null;
    }

    @Override
    public synchronized void saveWorld(WorldFolder folder) throws IOException {
        // Listeners are detached and the watched world cleared before the blocking save. Otherwise
        // a change event could submit a newer delayed save, which would supersede this one on the
        // QuietScheduler.
        PersistenceManager.getDefault().stopListenWorld();
        PersistenceManager.getDefault().saveWorldNow(folder);
    }

    @Override
    public void trySaveWorld(WorldFolder folder) {
        PersistenceManager.getDefault().trySaveWorld(folder);
    }
}
