package com.norteto.cms.ui.device.nodes.model;

import com.norteto.cms.device.api.WorldFolder;

import javax.swing.Action;

/**
 * Nodo che rappresenta l'insieme dei server, al livello più alto
 */
public final class WorldNode extends FolderNode {
    
    public WorldNode(final WorldFolder folder) {
        super(folder);
        setIcon("world", false); //NOI18N
    }
    
    @Override
    public Action[] getActions(final boolean context) {
        // The top-level node offers no context-menu actions. A new empty array is returned on each
        // call.
        return new Action[0];
    }
    
}
