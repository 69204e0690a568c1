/*
 * Builds a folder node for one model type, named and iconed after the type's simple name. Its
 * children are the original node's children whose lookup holds an instance of that type, each
 * wrapped in a GroupingFilterNode. If the original node's lookup offers a Connectable, the icon is
 * greyed while it is disconnected and is refreshed on every change event.
 */
package com.norteto.cms.ui.device.nodes.filter;

import com.norteto.cms.device.api.Connectable;

import java.awt.Image;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.FilterNode;
import org.openide.nodes.Node;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;

public final class GroupNode extends AbstractNode {
    private final Connectable model;
    /**
     * Held strongly here because only a weak listener is registered, which would otherwise let
     * this listener be collected.
     */
    private final Listener listener;

    public GroupNode(Node original, Class modelType) {
        super(new GroupChildren(original, modelType));
        // For Input the bundle key is "GroupNode.Input.label".
        setName(NbBundle.getMessage(GroupNode.class, "GroupNode." + modelType.getSimpleName() + ".label") );
        // For Input this resolves to group_input.png in the icons package.
        setIconBaseWithExtension("com/norteto/cms/ui/device/nodes/icons/group_"
                + modelType.getSimpleName().toLowerCase() + ".png");

        model = original.getLookup().lookup(Connectable.class);
        listener = new Listener();
        if (model != null) {
            model.addChangeListener(WeakListeners.change(listener, model));
        }
    }

    @Override
    public Image getOpenedIcon(int type) {
        // Returns the closed icon so the disconnected greying also shows while the group is
        // expanded.
        return getIcon(type);
    }

    @Override
    public Image getIcon(int type) {
        Image image = super.getIcon(type);
        if (model != null && !model.isConnected()) {
            image = ImageUtilities.createDisabledImage(image);
        }
        return image;
    }

    private static class GroupChildren extends FilterNode.Children {
        private final Class modelType;

        public GroupChildren(Node original, Class modelType) {
            super(original);
            this.modelType = modelType;
        }

        @Override
        protected Node[] createNodes(Node key) {
            // A child without an instance of the type gets an empty array, so it is left out of
            // this group.
            if (null != key.getLookup().lookup(modelType)) {
                return new Node[]{new GroupingFilterNode(key)};
            }
            return new Node[0];
        }
    }

    private class Listener implements ChangeListener {

        @Override
        public void stateChanged(ChangeEvent e) {
            fireIconChange();
        }
    }
}
