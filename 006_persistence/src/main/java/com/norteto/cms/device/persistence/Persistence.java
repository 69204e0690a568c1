/*
 * Saves and loads a WorldFolder; trySaveWorld declares no exception, unlike the other two.
 */
package com.norteto.cms.device.persistence;

import com.norteto.cms.device.api.WorldFolder;

import java.io.IOException;

public interface Persistence {
    
    void saveWorld(WorldFolder folder) throws IOException;

    WorldFolder loadWorld() throws IOException;

    void trySaveWorld(WorldFolder folder);

}
