/*
 * Wraps a node tree so that, at each level, children whose lookup holds an Input, Output or Sensor
 * are replaced by one group node per type, while other children are wrapped again recursively.
 * GroupingChildren listens to the original node and rebuilds its key list whenever children are
 * added, removed or reordered. Keys are either original child nodes or the shared Placeholder for
 * a type, and createNodes turns each placeholder into a GroupNode built from the original parent
 * and that type.
 */
package com.norteto.cms.ui.device.nodes.filter;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.norteto.cms.device.api.Input;
import com.norteto.cms.device.api.Output;
import com.norteto.cms.device.api.Sensor;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.FilterNode;
import org.openide.nodes.Node;
import org.openide.nodes.NodeAdapter;
import org.openide.nodes.NodeListener;
import org.openide.nodes.NodeMemberEvent;
import org.openide.nodes.NodeReorderEvent;

// Collects children of the filtered model types under one group node per type
public class GroupingFilterNode extends FilterNode {
    /**
     * ImmutableSet keeps insertion order, so a node holding several of these types is grouped by
     * the first match: Input, then Output, then Sensor.
     */
    private static final Set<Class> FILTERED_MODELS = ImmutableSet.of((Class)Input.class, Output.class, Sensor.class);
    private static final Map<Class, Placeholder> PLACEHOLDERS;
    static {
        ImmutableMap.Builder<Class, Placeholder> builder = ImmutableMap.builder();
        // Exactly one Placeholder per type is built here, so Placeholder.of returns the same
        // instance each time; this lets updateKeys detect an already added group and lets key
        // updates match earlier keys.
        FILTERED_MODELS.forEach((Class c) -> {builder.put(c, new Placeholder(c));});
        PLACEHOLDERS = builder.build();
    }

    public GroupingFilterNode(Node original) {
        // Leaf originals stay leaves; any other original gets grouped children.
        super(original, original.isLeaf() ? Children.LEAF : new GroupingChildren(original));
    }

    private static class GroupingChildren extends org.openide.nodes.Children.Keys<Node> {
        private final Node original;
        private final NodeListener nodeL;

        public GroupingChildren(Node node) {
            original = node;
            nodeL = new OriginalNodeListener();
            node.addNodeListener(nodeL);
        }

        @Override
        protected void addNotify() {
            super.addNotify();
            // The constructor already registered the listener, so removing first keeps a single
            // registration when addNotify runs again after removeNotify.
            original.removeNodeListener(nodeL);
            original.addNodeListener(nodeL);
            updateKeys();
        }

        @Override
        protected void removeNotify() {
            super.removeNotify();
            original.removeNodeListener(nodeL);
            // Clearing the keys drops the child nodes while nothing displays them.
            setKeys(Collections.<Node>emptySet());
        }

        private void updateKeys() {
            List<Node> newKeys = Lists.newArrayList();
            // For children [A, Input1, B, Sensor1, Input2] the keys become [A, Input placeholder,
            // B, Sensor placeholder]; each group sits where its type's first child was.
            for (Node node : original.getChildren().getNodes()) {
                Class cls = null;
                for (Class model : FILTERED_MODELS) {
                    if (null != node.getLookup().lookup(model)) {
                        cls = model;
                        break;
                    }
                }
                if(null == cls) {
                    newKeys.add(node);
                } else if(!newKeys.contains(Placeholder.of(cls))) {
                    newKeys.add(Placeholder.of(cls));
                }
            }
            setKeys(newKeys);
        }

        @Override
        protected Node[] createNodes(Node key) {
            if (key instanceof Placeholder) {
                Placeholder ph = (Placeholder) key;
                // The group is handed the parent, not a child, together with the type it should
                // collect.
                return new Node[]{new GroupNode(original, ph.getModelType())};
            } else {
                // Ungrouped children are wrapped in another GroupingFilterNode so grouping applies
                // at every depth.
                return new Node[]{new GroupingFilterNode(key)};
            }
        }

        /**
         * Every structural change in the original recomputes the whole key list.
         */
        private class OriginalNodeListener extends org.openide.nodes.NodeAdapter {

            @Override
            public void childrenAdded(NodeMemberEvent ev) {
                updateKeys();
            }

            @Override
            public void childrenRemoved(NodeMemberEvent ev) {
                updateKeys();
            }

            @Override
            public void childrenReordered(NodeReorderEvent ev) {
                updateKeys();
            }
        }
    }

    private static class Placeholder extends AbstractNode {
        private final Class modelType;

        Placeholder(Class model) {
            super(Children.LEAF);
            modelType = model;
        }

        static Placeholder of(Class modelType){
            // Returns null for any class not in FILTERED_MODELS.
            return PLACEHOLDERS.get(modelType);
        }

        Class getModelType() {
            return modelType;
        }
    }
}
