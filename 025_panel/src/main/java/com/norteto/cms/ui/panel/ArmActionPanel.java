/*
 * Arms the single panel selected in a lookup to GLOBALLY_ARMED and logs it.
 * createContextAwareInstance gives each context its own instance bound to that lookup.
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

public class ArmActionPanel extends SynchronousLookupAction<Panel> {

    private static final long serialVersionUID = 1L;

    public ArmActionPanel() {
        this(Utilities.actionsGlobalContext());
    }

    public ArmActionPanel(Lookup lookup) {
        super(lookup, Panel.class, NbBundle.getMessage(ArmActionPanel.class, "CTL_ArmAction"));
        // The iconBase key gives the platform the resource path to load the icon from.
        putValue("iconBase", "com/norteto/cms/ui/panel/icons/arming_armed.png");
    }

    @Override
    public Action createContextAwareInstance(Lookup lookup) {
        return new ArmActionPanel(lookup);
    }

    @Override
    public void synchronousActionPerformed() {
        getSelected().arming(Panel.Arming.GLOBALLY_ARMED);
        ActivityLoggers.getDefaultGuiLogger().logActivity("systemstruct.armpanel", getSelected(), null);
    }

    @Override
    public void selectionChanged() {
        // Enabled only for exactly one selected panel that is connected and not already globally
        // armed, with the user holding panel.arm. The size check comes first, so getSelected is
        // not read when zero or several panels are selected.
        setEnabled((getSelectionSize() == 1) && getSelected().isConnected() && (getSelected().getArming() != Panel.Arming.GLOBALLY_ARMED) && UserUtils.hasUserPrivileges(new String[]{"panel.arm"}));
    }
}
