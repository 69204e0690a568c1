/*
 * Partition arming toggle fixed to the AWAY mode and logged as systemstruct.armawaypartition; its
 * behaviour lives in ArmActionPartition.
 */
package com.norteto.cms.ui.panel;

import com.norteto.cms.device.api.Partition;

import org.openide.util.NbBundle;

public class ArmAwayPartitionAction extends ArmActionPartition {

    private static final long serialVersionUID = 1L;

    public ArmAwayPartitionAction() {
        super(
                NbBundle.getMessage(ArmAwayPartitionAction.class, "CTL_ArmAwayPartitionToggleAction"),
                Partition.Arming.AWAY,
                "systemstruct.armawaypartition");
    }
}
