/*
 * Partition arming toggle fixed to the NODELAY mode and logged as
 * systemstruct.armnodelaypartition; its behaviour lives in ArmActionPartition.
 */
package com.norteto.cms.ui.panel;

import com.norteto.cms.device.api.Partition;

import org.openide.util.NbBundle;

public class ArmNoDelayPartitionAction extends ArmActionPartition {

    private static final long serialVersionUID = 1L;

    public ArmNoDelayPartitionAction() {
        super(
                NbBundle.getMessage(ArmNoDelayPartitionAction.class, "CTL_ArmNoDelayPartitionToggleAction"),
                Partition.Arming.NODELAY,
                "systemstruct.armnodelaypartition");
    }
}
