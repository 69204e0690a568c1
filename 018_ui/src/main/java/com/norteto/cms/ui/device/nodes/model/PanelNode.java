/*
 * Tree node for an alarm panel, with children from FlatPanelChildFactory and a property cookie
 * that opens a PanelProperty sheet. update copies the panel's name into the node and picks the
 * icon from the arming state, together with the disconnected and alarmed flags. Renames and
 * removals are recorded in the GUI activity logger. Dragging adds the Panel itself to the
 * transfer. While the status is not OK, the HTML display name gets a coloured status tag read from
 * the resource bundle.
 */
package com.norteto.cms.ui.device.nodes.model;

import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.core.connect.ConnectionManager;
import com.norteto.cms.device.api.Panel;
import com.norteto.cms.ui.core.nodes.property.PanelProperty;
import com.norteto.cms.ui.core.nodes.property.spi.PropertySheetProvider;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Objects;

import org.openide.util.NbBundle;
import org.openide.util.datatransfer.ExTransferable;

@SuppressWarnings("UseSpecificCatch")
public final class PanelNode
    extends BaseNode<Panel> {

    
    /**
     * Flavor whose representation class is Panel, so a drop target can get the model object
     * itself.
     */
    private static final DataFlavor PANEL_FLAVOR =
            new DataFlavor(Panel.class, "Panel");

    
    public PanelNode(final Panel panel) {
        super(panel,
              new FlatPanelChildFactory(panel),
              "Panel",
              new PanelPropertyCookie(panel));
        
        // Called once here so the name and icon are set as soon as the node exists, not only after
        // the first change.
        update();
    }

    @Override
    protected void update() {
        assert getModel().getName() != null;
        assert getModel().getArming() != null;
        super.setName(getModel().getName());
        // The grayed flag is the inverse of isConnected; the alarmed flag is passed through
        // unchanged.
        setIcon(selectIcon(getModel().getArming()), !getModel().isConnected(), getModel().isAlarmed());
        ActivityLoggers.getDefaultGuiLogger().refreshSubject(getModel());
    }
    
    /**
     * A null arming and any constant not listed below both fall back to the plain "panel" icon.
     */
    private String selectIcon(final Panel.Arming arming) {
        
        if (arming == null) {
            return "panel";
        }
        
        switch (arming) {
            
            case GLOBALLY_ARMED:
                return "panel_armed";
                
            case PARTIALLY_ARMED:
                return "panel_partialarmed";
                
            case GLOBALLY_DISARMED:
                return "panel_disarmed";
                
            default:
                return "panel";

        }
    }

    @Override
    public void destroy() {
        // The panel is queued for disposal before it leaves its folder. The parent must be a
        // FolderNode, or the cast throws ClassCastException.
        ConnectionManager.getDefault().disposeLater(getModel());
        
        ((FolderNode)getParentNode()).getModel().remove(getModel());
        
        ActivityLoggers.getDefaultGuiLogger().logActivity(
                "systemstruct.removepanel",
                getModel(),
                null);
    }

    /**
     * The change is judged on getName before and after setLocalName, not on the argument. Renaming
     * "A" to "B" logs "A -> B", while setting a name that leaves getName unchanged logs nothing.
     */
    @Override
    public void setName(final String name) {
        final String oldName = getModel().getName();
        getModel().setLocalName(name);
        final String newName = getModel().getName();
        if (!Objects.equals(oldName, newName)) {
            ActivityLoggers.getDefaultGuiLogger().logActivity(
                    "systemstruct.renamepanel",
                    getModel(),
                    String.format("%s -> %s", oldName, newName));
        }
    }
    
    @Override
    public Transferable drag() throws IOException {
        // Wraps everything the superclass offers and adds the Panel flavor on top.
        ExTransferable transfer =
                ExTransferable.create(super.drag());
        
        transfer.put(new ExTransferable.Single(PANEL_FLAVOR) {
            @Override
            protected Object getData() {
                return PanelNode.this.getModel();
            }
        });
        
        return transfer;
    }
    
    @Override
    public String getHtmlDisplayName() {
        final StringBuilder builder = new StringBuilder(super.getHtmlDisplayName());
        
        final Panel.Status status = getModel().getStatus();
        
        // An OK status shows the plain name with no tag.
        if (status.equals(Panel.Status.OK)) {
            return builder.toString();
        }
        
        assert status != null;
        
        // The status fills {0}, so the keys read are "PanelStatus.<status>.label" and
        // "PanelStatus.<status>.color". Both must be present in the bundle for every non-OK
        // status.
        final String INFO_PATTERN = "PanelStatus.{0}.{1}";
        
        final String label = NbBundle.getMessage(PanelNode.class,
                MessageFormat.format(INFO_PATTERN, status, "label"));
        
        final String color = NbBundle.getMessage(PanelNode.class,
                MessageFormat.format(INFO_PATTERN, status, "color"));
        
        // Gives " <font color='#<color>'>[<label>]</font>"; the bundle colour value goes right
        // after '#'.
        builder.append(" <font color='#").append(color).append("'>")
                .append("[").append(label).append("]</font>");
        
        return builder.toString();
    }
    
    
    /**
     * Cookie that builds a PanelProperty sheet over the same panel model it was created with.
     */
    private static class PanelPropertyCookie
        extends ConnectablePropertyCookie<Panel> {
            
        PanelPropertyCookie(final Panel model) {
            super(model);
        }
        
        @Override
        public PropertySheetProvider getPropertySheetProvider() {
        	return new PanelProperty(model);
        }
    }
    
}
