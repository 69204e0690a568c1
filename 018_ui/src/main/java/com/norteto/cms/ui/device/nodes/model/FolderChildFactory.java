/*
 * Turns a device folder's content into nodes, in the folder's order: map folders, devices, servers
 * and panels each get their own node type. It listens weakly to the folder and rebuilds
 * immediately on every change.
 */
package com.norteto.cms.ui.device.nodes.model;

import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.DeviceFolder;
import com.norteto.cms.device.api.MapFolder;
import com.norteto.cms.device.api.Panel;
import com.norteto.cms.device.api.Server;

import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.nodes.ChildFactory;
import org.openide.nodes.Node;
import org.openide.util.WeakListeners;

final class FolderChildFactory extends ChildFactory<Object> implements ChangeListener {
    
    private final DeviceFolder folder;

    FolderChildFactory(DeviceFolder folder) {
        this.folder = folder;
        folder.addChangeListener(WeakListeners.change(this, folder));
    }

    @Override
    protected boolean createKeys(List<Object> toPopulate) {
        for (final Object o : folder.getContent()) {
            toPopulate.add(o);
        }

        return true;
    }

    @Override
    protected Node createNodeForKey(Object key) {
        // The checks run in this order, so an object of several of these types becomes the first
        // match.
        if (key instanceof MapFolder) {
            return new MapNode((MapFolder) key);
        }

        if (key instanceof Device) {
            return new DeviceNode((Device) key);
        }

        if (key instanceof Server) {
            return new ServerNode((Server) key);
        }

        if (key instanceof Panel) {
            return new PanelNode((Panel) key);
        }

        // Content of any other type gets no node.
        return null;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        refresh(true);
    }

}
