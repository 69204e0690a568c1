/*
 * Tree node for a server at the top folder level, with children from ServerChildFactory and a
 * property cookie that opens a ServerProperty sheet. update copies the server's name into the node
 * and shows the "server" icon, grayed while the server is disconnected. Renaming through setName
 * and removing through destroy are logged to the GUI activity logger. Dragging adds the Server
 * object to the transfer.
 */
package com.norteto.cms.ui.device.nodes.model;

import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.core.connect.ConnectionManager;
import com.norteto.cms.device.api.Server;
import com.norteto.cms.ui.core.nodes.property.ServerProperty;
import com.norteto.cms.ui.core.nodes.property.spi.PropertySheetProvider;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.util.Objects;

import org.openide.util.datatransfer.ExTransferable;

/**
 * Nodo che rappresenta un server tra i nodi al livello di {@link WorldFolder}
 */
public final class ServerNode extends BaseNode<Server> {
    
    /**
     * Flavor whose representation class is Server, so a drop target can get the model object
     * itself.
     */
    private static final DataFlavor SERVER_FLAVOR =
            new DataFlavor(Server.class, "Server");

    public ServerNode(final Server server) {
        super(server,
              new ServerChildFactory(server),
              "Server",
              new ServerPropertyCookie(server));
        
        // Sets the name and icon right away instead of waiting for the first model change.
        update();
    }

    @Override
    protected void update() {
        super.setName(getModel().getName());
        
        // In grigio se non connesso
        final boolean grayed = !getModel().isConnected();
        setIcon("server", grayed);
        
        ActivityLoggers.getDefaultGuiLogger().refreshSubject(getModel());
    }

    @Override
    public void destroy() {
        // Disposal is queued before the server is removed from its parent folder's model, and that
        // parent must be a FolderNode. The removal is logged afterwards, with the server as
        // subject and no details.
        ConnectionManager.getDefault().disposeLater(getModel());

        ((FolderNode)getParentNode()).
                getModel().
                remove(getModel());

        ActivityLoggers.getDefaultGuiLogger().
                logActivity(
                    "systemstruct.removeserver",
                    getModel(),
                    null);
    }

    @Override
    public void setName(final String name) {
        final String oldName = getModel().getName();
        getModel().setLocalName(name);
        final String newName = getModel().getName();
        if (!Objects.equals(oldName, newName)) {
            ActivityLoggers.getDefaultGuiLogger().logActivity(
                "systemstruct.renameserver",
                getModel(),
                String.format("%s -> %s", oldName, newName));
        }
    }
    
    @Override
    public Transferable drag() throws IOException {
        // Adds the Server flavor to what the superclass transferable already carries.
        ExTransferable transfer = ExTransferable.create(super.drag());
        
        transfer.put(new ExTransferable.Single(SERVER_FLAVOR) {
            @Override
            protected Object getData() {
                return ServerNode.this.getModel();
            }
        });
        
        return transfer;
    }
    
    /**
     * Cookie that builds a ServerProperty sheet over the same server model it was created with.
     */
    private static class ServerPropertyCookie
            extends ConnectablePropertyCookie<Server> {
        
        ServerPropertyCookie(final Server model) {
            super(model);
        }
        
        @Override
        public PropertySheetProvider getPropertySheetProvider() {
            return new ServerProperty(model);
        }
    }
    
}
