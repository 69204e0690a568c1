/*
 * Global disarm action: with the panel.arm privilege it asks every panel in the world to become
 * globally disarmed and logs each request. It stays enabled while any panel is disconnected or not
 * yet disarmed.
 */
package com.norteto.cms.ui.panel;

import com.norteto.acl.api.UserUtils;
import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.device.api.Panel;

import java.util.List;

import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;

public class DisarmAction extends ArmActionGlobal {

    private static final long serialVersionUID = 1L;

    public DisarmAction() {
        super(NbBundle.getMessage(DisarmAction.class, "CTL_DisarmAction"), ImageUtilities.loadImageIcon("com/norteto/cms/ui/panel/icons/arming_disarmed.png", false));
    }

    @Override
    public void action(List<Panel> panels) {
        if (!UserUtils.hasUserPrivileges(new String[]{"panel.arm"})) {
            return;
        }
        for (Panel pnl : panels) {
            pnl.arming(Panel.Arming.GLOBALLY_DISARMED);
            ActivityLoggers.getDefaultGuiLogger().logActivity("systemstruct.disarmpanel", pnl, null);
        }
    }

    @Override
    public boolean state(List<Panel> panels) {
        if (!UserUtils.hasUserPrivileges(new String[]{"panel.arm"})) {
            return false;
        }
        for (Panel pnl : panels) {
            // Connected panels that are already disarmed are skipped, and the first other panel
            // enables the action. With no panels, or all of them connected and disarmed, it
            // returns false.
            if (pnl.isConnected() &&
                    (pnl.getArming() == Panel.Arming.GLOBALLY_DISARMED)) {
                continue;
            }
            return true;
        }
        return false;
    }
}
