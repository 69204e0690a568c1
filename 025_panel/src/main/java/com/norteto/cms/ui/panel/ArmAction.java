/*
 * Global arm action: when the user holds the panel.arm privilege, it asks every panel in the world
 * to become globally armed and logs each request. It stays enabled while at least one panel is not
 * both connected and armed.
 */
package com.norteto.cms.ui.panel;

import com.norteto.acl.api.UserUtils;
import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.device.api.Panel;

import java.util.List;

import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;

public class ArmAction extends ArmActionGlobal {

  private static final long serialVersionUID = 1L;

  public ArmAction() {
    super(NbBundle.getMessage(ArmAction.class, "CTL_ArmAction"), ImageUtilities.loadImageIcon("com/norteto/cms/ui/panel/icons/arming_armed.png", false));
  }

  @Override
  public void action(List<Panel> panels) {
    if (!UserUtils.hasUserPrivileges(new String[]{"panel.arm"})) {
      return;
    }
    for (Panel pnl : panels) {
      pnl.arming(Panel.Arming.GLOBALLY_ARMED);
      ActivityLoggers.getDefaultGuiLogger().logActivity("systemstruct.armpanel", pnl, null);
    }
  }

  @Override
  public boolean state(List<Panel> panels) {
    if (!UserUtils.hasUserPrivileges(new String[]{"panel.arm"})) {
      return false;
    }
    for (Panel pnl : panels) {
      // Any disconnected or not globally armed panel enables the action. An empty list, or one
      // where every panel is connected and armed, falls through to false.
      if (!((pnl.isConnected()) && (pnl.getArming() == Panel.Arming.GLOBALLY_ARMED))) {
        return true;
      }
    }
    return false;
  }
}
