/*
 * Builds the UI node for a model object through NodeFactory and wraps it in a PermissionFilterNode
 * when filtering is requested; otherwise it returns the bare node.
 */
package com.norteto.cms.ui.device.nodes;

import com.norteto.cms.device.api.ChangeEventSource;
import com.norteto.cms.device.util.ModelNodeProvider;
import com.norteto.cms.ui.device.nodes.filter.PermissionFilterNode;

import org.openide.nodes.Node;

public class
    ModelNodeProviderUI
    implements ModelNodeProvider
{

    @Override
    public Node
        getNode(
            final ChangeEventSource source,
            final boolean           filtered)
    {
        final Node  node    = NodeFactory.getNode(source);
        return filtered
                ? new PermissionFilterNode(node)
                : node;
    }

}
