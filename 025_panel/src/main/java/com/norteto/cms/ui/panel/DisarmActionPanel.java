/*
 * Disarms the single panel selected in a lookup, setting it to GLOBALLY_DISARMED and logging
 * systemstruct.disarmpanel; enabling is recomputed on each selection change.
 */
package com.norteto.cms.ui.panel;

import com.norteto.acl.api.UserUtils;
import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.device.api.Panel;
import com.norteto.cms.ui.core.actions.SynchronousLookupAction;

import javax.swing.Action;

import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.Utilities;

public class DisarmActionPanel extends SynchronousLookupAction<Panel> {
    
    private static final long serialVersionUID = 1L;
    
    public DisarmActionPanel() {
        this(Utilities.actionsGlobalContext());
    }
    
    public DisarmActionPanel(Lookup lookup) {
        super(lookup, Panel.class, NbBundle.getMessage(DisarmActionPanel.class, "CTL_DisarmAction"));
        putValue("iconBase","com/norteto/cms/ui/panel/icons/arming_disarmed.png");
    }
    
    @Override
    public Action createContextAwareInstance(Lookup lookup) {
        // Each context gets a fresh instance tied to its own lookup, so the selection there drives
        // enabling apart from the global context.
        return new DisarmActionPanel(lookup);
    }
    
    @Override
    public void synchronousActionPerformed() {
        getSelected().arming(Panel.Arming.GLOBALLY_DISARMED);
        ActivityLoggers.getDefaultGuiLogger().logActivity("systemstruct.disarmpanel", getSelected(), null);
    }
    
    @Override
    public void selectionChanged() {
        // Enabled only for exactly one connected panel that is not already disarmed, with
        // panel.arm granted. Checking the size first means getSelected is never read for an empty
        // or multiple selection.
        setEnabled((getSelectionSize() == 1) && getSelected().isConnected() && (getSelected().getArming() != Panel.Arming.GLOBALLY_DISARMED) && UserUtils.hasUserPrivileges(new String[]{"panel.arm"}));
    }
}
