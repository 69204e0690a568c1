/*
 * Shows a map folder as a tree node with a fixed map icon, and writes activity-log entries when
 * the map is removed or renamed.
 */
package com.norteto.cms.ui.device.nodes.model;

import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.device.api.MapFolder;

import java.util.Objects;

public final class MapNode extends FolderNode {
    
    public MapNode(final MapFolder folder) {
        super(folder);
        setIcon("map", false);
    }

    @Override
    public void destroy() {
        super.destroy();
        final MapFolder model = (MapFolder) getModel();
        ActivityLoggers.getDefaultGuiLogger().logActivity(
                "maps.removemap",
                model,
                null);
    }
   
    @Override
    public void setName(final String name) {
        final String oldName = getModel().getName();
        super.setName(name);
        final String newName = getModel().getName();
        // Names are read from the model before and after the base rename, so only a change that
        // took effect is logged, as "old -> new".
        if (!Objects.equals(oldName, newName)) {
            ActivityLoggers.getDefaultGuiLogger().logActivity(
                    "maps.renamemap",
                    getModel(),
                    String.format("%s -> %s", oldName, newName));
        }
    }
    
}
