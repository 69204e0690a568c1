/*
 * Context menu action that sends one arming command character to the selected panel and logs it
 * under the key given at construction. It is enabled only when a panel is selected, that panel is
 * connected and supports the command, and the user holds panel.arm. When built for a context, the
 * action takes its display name from that panel's label for the command.
 */
package com.norteto.cms.ui.panel;

import com.norteto.acl.api.UserUtils;
import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.device.api.Panel;
import com.norteto.cms.ui.device.nodes.ToggleAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;
import org.openide.util.Utilities;

public class ArmActionAdvanced extends ToggleAction<Panel> implements ContextAwareAction {
    
    private static final long serialVersionUID = 1L;
    private final char command;
    private final String systemStructLogs;
    
    public ArmActionAdvanced(String name, char command, String systemStructLogs) {
        super(Utilities.actionsGlobalContext(), Panel.class, name);
        this.command = command;
        this.systemStructLogs = systemStructLogs;
    }
    
    @Override
    protected boolean mustBeEnabled() {
        Panel panel = getSelectedSource();
        return (panel != null) && panel.isConnected() && panel.checkArmingSupport(command) && UserUtils.hasUserPrivileges(new String[]{"panel.arm"});
    }
    
    @Override
    protected boolean mustBeSelected() {
        return false;
    }
    
    @Override
    public void actionPerformed(ActionEvent ae) {
        Panel panel = getSelectedSource();
        if (panel != null) {
            panel.modalityArming(command);
            ActivityLoggers.getDefaultGuiLogger().logActivity(systemStructLogs, panel, null);
        }
    }
    
    @Override
    public Action createContextAwareInstance(Lookup lookup) {
        // Only the first Panel in the lookup is used for the label. With no panel, or no label for
        // this command, the name stays as it was.
        Lookup.Result result = lookup.lookupResult(Panel.class);
        if (result.allInstances().iterator().hasNext()) {
            Panel panel = (Panel) result.allInstances().iterator().next();
            if (panel.getLabelArming(command) != null) {
                String name = panel.getLabelArming(command);
                if (!getValue(Action.NAME).equals(name)) {
                    putValue(Action.NAME, name);
                }
            }
        }
        // The same instance is returned rather than a copy, so the new name also shows wherever
        // else this action appears.
        return this;
    }
}
