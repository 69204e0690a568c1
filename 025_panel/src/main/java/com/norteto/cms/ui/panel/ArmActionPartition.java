/*
 * Toggle action bound to one partition arming mode. It applies that mode to the partition selected
 * in the global context by asking the partition's panel to arm that partition id.
 */
package com.norteto.cms.ui.panel;

import com.norteto.acl.api.UserUtils;
import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.device.api.Partition;
import com.norteto.cms.ui.device.nodes.ToggleAction;

import java.awt.event.ActionEvent;

import org.openide.util.Utilities;

public class ArmActionPartition extends ToggleAction<Partition> {

    private static final long serialVersionUID = 1L;
    private final Partition.Arming arming;
    private final String systemStructLogs;

    public ArmActionPartition(String name, Partition.Arming arming, String systemStructLogs) {
        super(Utilities.actionsGlobalContext(), Partition.class, name);
        this.arming = arming;
        this.systemStructLogs = systemStructLogs;
    }

    @Override
    protected boolean mustBeEnabled() {
        Partition p = getSelectedSource();
        // Enabled only when the partition is not already in this mode, its panel is connected, and
        // the user holds panel.partial.
        return p != null &&
                !p.getArming().equals(arming) &&
                p.getPanel().isConnected() &&
                UserUtils.hasUserPrivileges(new String[]{"panel.partial"});
    }

    @Override
    protected boolean mustBeSelected() {
        Partition p = getSelectedSource();
        // Shown as selected when the partition is already in this mode. For example, the STAY
        // action is ticked, and also disabled, for a partition already in STAY.
        return p != null && p.getArming().equals(arming);
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        Partition p = getSelectedSource();
        if (p != null) {
            p.getPanel().partitionArming(p.getId(), arming);
            ActivityLoggers.getDefaultGuiLogger().logActivity(systemStructLogs, p, null);
        }
    }
}
