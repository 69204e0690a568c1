/*
 * Partition arming toggle fixed to the STAY mode and logged as systemstruct.armstaypartition; its
 * behaviour lives in ArmActionPartition.
 */
package com.norteto.cms.ui.panel;

import com.norteto.cms.device.api.Partition;

import org.openide.util.NbBundle;

public class ArmStayPartitionAction extends ArmActionPartition {

    private static final long serialVersionUID = 1L;

    public ArmStayPartitionAction() {
        super(
                NbBundle.getMessage(ArmStayPartitionAction.class, "CTL_ArmStayPartitionToggleAction"),
                Partition.Arming.STAY,
                "systemstruct.armstaypartition");
    }
}
