/*
 * Window that shows the device node tree in a BeanTreeView driven by one ExplorerManager rooted at
 * the world node, with the root hidden. The constructor binds clipboard and delete actions to the
 * manager and publishes its lookup. If the bundle flag is set, top-level nodes are expanded both
 * now and when added later. A "select-first-device" message from Messenger selects the first
 * top-level node on the Swing event thread and activates the window.
 */
package com.norteto.cms.ui.device.tree;

import com.norteto.cms.core.utils.Messenger;
import com.norteto.cms.ui.device.nodes.WorldNodeProvider;

import java.awt.BorderLayout;
import java.beans.PropertyVetoException;
import java.util.Properties;

import javax.swing.ActionMap;
import javax.swing.SwingUtilities;

import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.explorer.view.BeanTreeView;
import org.openide.nodes.Node;
import org.openide.nodes.NodeAdapter;
import org.openide.nodes.NodeMemberEvent;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

@TopComponent.Description(
        preferredID = "DeviceTreeTopComponent",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS)
public final class DeviceTreeTopComponent extends TopComponent implements ExplorerManager.Provider {

    /**
     * Read once at class load. Any value other than "true", in any case, turns auto-expansion off.
     */
    private static final boolean EXPAND_DEVICE_NODES = Boolean.parseBoolean(NbBundle.getMessage(DeviceTreeTopComponent.class, "expandDeviceNodes"));
    private final ExplorerManager manager = new ExplorerManager();

    public DeviceTreeTopComponent() {
        final ActionMap actionMap = getActionMap();
        actionMap.put("copy-to-clipboard", ExplorerUtils.actionCopy(manager));
        actionMap.put("cut-to-clipboard", ExplorerUtils.actionCut(manager));
        actionMap.put("paste-from-clipboard", ExplorerUtils.actionPaste(manager));
        actionMap.put("delete", ExplorerUtils.actionDelete(manager, true));
        // Publishing this lookup makes the selected nodes and these action keys visible outside
        // the component.
        associateLookup(ExplorerUtils.createLookup(manager, actionMap));
        manager.setRootContext(WorldNodeProvider.getWorldNode(true));

        setLayout(new BorderLayout());
        final BeanTreeView view = new BeanTreeView();
        view.setRootVisible(false);
        view.setDragSource(true);
        // Nodes can be dragged out of the tree, but nothing can be dropped into it.
        view.setDropTarget(false);
        add(view, BorderLayout.CENTER);
        setName(NbBundle.getMessage(DeviceTreeTopComponent.class, "CTL_DeviceTreeTopComponent"));
        setToolTipText(NbBundle.getMessage(DeviceTreeTopComponent.class, "HINT_DeviceTreeTopComponent"));

        if (EXPAND_DEVICE_NODES) {
            final Node rootContext = manager.getRootContext();
            // The listener covers nodes added after construction, and the loop below covers those
            // already present. Both are needed.
            rootContext.addNodeListener(new NodeAdapter() {
                @Override
                public void childrenAdded(final NodeMemberEvent ev) {
                    for (final Node node : ev.getDelta()) {
                        view.expandNode(node);
                    }
                }
            });
            final Node[] children = rootContext.getChildren().getNodes();
            for (final Node node : children) {
                view.expandNode(node);
            }
        }
        Messenger.getInstance().addMessageListener(
            (key, obj) -> {
                if ("select-first-device".equals(key)) {
                    // Selection changes Swing state, so it is posted to the event thread rather
                    // than run inside the listener.
                    SwingUtilities.invokeLater(() -> selectFirstDevice());
                }
            }
        );
    }

    @Override
    public ExplorerManager getExplorerManager() {
        return manager;
    }

    @Override
    public void componentOpened() {
    }

    @Override
    public void componentClosed() {
    }

    private void selectFirstDevice() {
        try {
            Node rootContext = manager.getRootContext();
            Node[] children = rootContext.getChildren().getNodes();
            // The loop selects only the first child and then breaks. With no children, nothing is
            // selected and the window is not activated.
            for (final Node node : children) {
                manager.setSelectedNodes(new Node [] { node });
                requestActive();
                break;
            }
        } catch (PropertyVetoException ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    /**
     * Only a version marker is stored as window state. readProperties reads it back but ignores
     * the value.
     */
    void writeProperties(Properties p) {
        p.setProperty("version", "1.0");
    }

    void readProperties(Properties p) {
        p.getProperty("version");
    }

}
