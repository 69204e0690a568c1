/*
 * Exposes an Index.Support over only the children that PermissionFilterNode accepts, and maps a
 * reorder of that visible subset back onto the full list of the wrapped index.
 */
package com.norteto.cms.ui.device.nodes.filter;

import com.google.common.collect.Maps;

import java.util.Map;

import org.openide.nodes.Index;
import org.openide.nodes.Node;

class PermissionIndex extends Index.Support {
    private final Index.Support delegate;
    private final PermInjection injection;

    public PermissionIndex(Index.Support original) {
        delegate = original;
        injection = new PermInjection();
    }

    @Override
    public Node[] getNodes() {
        return nodesPermitted().values().toArray(new Node[0]);
    }

    @Override
    public int getNodesCount() {
        return nodesPermitted().size();
    }

    @Override
    public void reorder(int[] order) {
        int len = delegate.getNodesCount();

        // The keys of nodesPermitted are the visible nodes' positions in the full list, in
        // ascending order; PermInjection uses them to turn the short permutation into one of full
        // length len.
        int[] injected = injection.inject(order, nodesPermitted().keySet(), len);

        delegate.reorder(injected);
    }

    private Map<Integer, Node> nodesPermitted() {
        // A linked map keeps the original order, so the i-th node from getNodes pairs with the
        // i-th key, which reorder relies on.
        Map<Integer, Node> ret = Maps.newLinkedHashMap();
        Node[] list = delegate.getNodes();
        for (int i = 0; i < list.length; ++i) {
            Node curr = list[i];
            if(PermissionFilterNode.accept(curr)) {
                ret.put(i, curr);
            }
        }
        return ret;
    }
}
