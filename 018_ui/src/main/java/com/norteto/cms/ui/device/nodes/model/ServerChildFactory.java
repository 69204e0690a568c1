/*
 * Supplies one DeviceNode child for each device of a server, and rebuilds the whole list whenever
 * the server fires a change event.
 */
package com.norteto.cms.ui.device.nodes.model;

import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.Server;

import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.nodes.ChildFactory;
import org.openide.nodes.Node;
import org.openide.util.WeakListeners;

final class ServerChildFactory
    extends ChildFactory<Device>
    implements ChangeListener {
    
    private final Server server;
    
    /**
     * The listener is attached through WeakListeners, so the server holds it only weakly and does
     * not keep this factory alive.
     */
    ServerChildFactory(final Server model) {
        this.server = model;
        
        /* Ricrea i figli ad ogni cambiamento del server */
        model.addChangeListener(WeakListeners.change(this, model));
    }
    
    @Override
    protected boolean createKeys(final List<Device> toPopulate) {
        
        for (Device key: server.getDevices()) {
            toPopulate.add(key);
        }
        
        return true;
    }

    @Override
    protected Node createNodeForKey(final Device key) {
        return new DeviceNode(key);
    }

    @Override
    public void stateChanged(final ChangeEvent ev) {
        // refresh(true) recomputes the keys at once, on the calling thread.
        refresh(true);
    }
}
