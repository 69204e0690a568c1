/*
 * Builds the world node once when the class loads and hands out either that node or a filtered
 * wrapper around it.
 */
package com.norteto.cms.ui.device.nodes;

import com.norteto.cms.device.api.WorldFolder;
import com.norteto.cms.device.util.ModelNodeProvider;
import com.norteto.cms.ui.device.nodes.filter.GroupingFilterNode;
import com.norteto.cms.ui.device.nodes.filter.PermissionFilterNode;

import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

public class
    WorldNodeProvider
{
    
    private static final Node FILTERED_WORLD_NODE;
    private static final Node WORLD_NODE;

    public static Node
        getWorldNode(
            final boolean   filtered)
    {
        return filtered
                    ? FILTERED_WORLD_NODE
                    : WORLD_NODE;
    }
    
    // Static initializer -------------------------------------------------

    static
    {
        // The world folder comes from the lookup at a fixed path and the node provider from the
        // default lookup; both must be present when the class first loads.
        final WorldFolder   world   =
            Lookups.forPath("com-norteto-cms").lookup(WorldFolder.class);
        WORLD_NODE      =
            Lookup.getDefault().lookup(ModelNodeProvider.class)
                .getNode(world, false);
        // Permission filtering is applied first and grouping on top of it; both variants share the
        // same unfiltered node.
        FILTERED_WORLD_NODE =
            new GroupingFilterNode(
                new PermissionFilterNode(WORLD_NODE));
    }
    
    // Class definition ---------------------------------------------------
    
    private WorldNodeProvider()
    {        
    }

}
