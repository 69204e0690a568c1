/*
 * Base node for device folders, whose children come from FolderChildFactory and which act as drop
 * targets. Moving a device-tree node onto a folder adds its model to this folder, removes it from
 * the old parent folder and logs the move. Deleting first queues disposal of the connections of
 * the folder's connectable models and then detaches the folder from its parent folder's model.
 */
package com.norteto.cms.ui.device.nodes.model;

import com.google.common.base.Function;
import com.norteto.activitylogger.activitytypes.SystemStructLogs;
import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.core.connect.ConnectionManager;
import com.norteto.cms.device.api.Connectable;
import com.norteto.cms.device.api.DeviceFolder;
import com.norteto.cms.device.util.WorldUtils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.io.IOException;

import org.openide.util.Exceptions;
import org.openide.util.datatransfer.ExTransferable;
import org.openide.util.datatransfer.PasteType;

abstract class FolderNode extends BaseNode<DeviceFolder> {

    /**
     * Flavor of NetBeans node drag and drop, used to get the dragged Node back from the
     * transferable.
     */
    private static final DataFlavor NODE_FLAVOR = new DataFlavor(
            "application/x-java-openide-nodednd; class=org.openide.nodes.Node",
            "application/x-java-openide-nodednd");

    FolderNode(DeviceFolder folder) {
        super(folder, new FolderChildFactory(folder), "Folder");
        update();
    }

    @Override
    protected final void update() {
        super.setName(getModel().getName());
        ActivityLoggers.getDefaultGuiLogger().refreshSubject(getModel());
    }

    @Override
    public void destroy() {
        WorldUtils.applyOnModelsFromUIWorld(getModel(), false, new Dispose(), Connectable.class);
        // The parent node must be a FolderNode; the folder leaves its model only after the
        // connections are queued for disposal.
        FolderNode parent = (FolderNode) getParentNode();
        parent.getModel().remove(getModel());
    }

    @Override
    public void setName(String name) {
        // Only the model is renamed here; the node name is set by update().
        getModel().setName(name);
    }
    
    @Override
    public PasteType getDropType(final Transferable t, int action, int index) {
        try {
            // Copy or link drops are refused; only a move can be accepted.
            if ((action & DnDConstants.ACTION_MOVE) == 0) {
                return null;
            }
            if (t.isDataFlavorSupported(NODE_FLAVOR)) {
                Object o = t.getTransferData(NODE_FLAVOR);
                if (o instanceof BaseNode) {
                    final BaseNode<?> node = (BaseNode<?>) o;
                    // Only BaseNode instances with a connectable or folder model are accepted; the
                    // move itself happens when the returned PasteType is pasted.
                    if (node.getModel() instanceof Connectable || node.getModel() instanceof DeviceFolder) {
                        return new PasteType() {
                            @Override
                            public Transferable paste() throws IOException {
                                acceptNode(node);
                                return ExTransferable.EMPTY;
                            }
                        };
                    }
                }
            }
        } catch (UnsupportedFlavorException e) {
            Exceptions.printStackTrace(e);
        } catch (IOException e) {
            Exceptions.printStackTrace(e);
        }
        return null;
    }
    
        private void acceptNode(BaseNode<?> node) {
        if (node.getModel() instanceof Connectable) {
            Connectable model = (Connectable) node.getModel();
            // Adds before removing, so the model is never in neither folder; the old parent node
            // must be a FolderNode.
            getModel().add(model);
            ((FolderNode) node.getParentNode()).getModel().remove(model);
        }
        if (node.getModel() instanceof DeviceFolder) {
            DeviceFolder model = (DeviceFolder) node.getModel();
            getModel().add(model);
            ((FolderNode) node.getParentNode()).getModel().remove(model);
        }
        ActivityLoggers.getDefaultGuiLogger().logActivity("systemstruct.movenode",
                node.getModel(),
                SystemStructLogs.moveNodeInfo(getModel()));
    }
    
    private class Dispose implements Function<Connectable, Void> {
        @Override
        public Void apply(Connectable i) {
            // Connections are only queued for disposal here; the Void result is always null.
            ConnectionManager.getDefault().disposeLater(i);
            return null;
        }
    }
    
}
