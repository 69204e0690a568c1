/*
 * Partition arming toggle fixed to the DISARMED mode and logged as systemstruct.disarmpartition;
 * its behaviour lives in ArmActionPartition.
 */
package com.norteto.cms.ui.panel;

import com.norteto.cms.device.api.Partition;

import org.openide.util.NbBundle;

public class DisarmPartitionAction extends ArmActionPartition {

    private static final long serialVersionUID = 1L;

    public DisarmPartitionAction() {
        super(
                NbBundle.getMessage(DisarmPartitionAction.class, "CTL_DisarmPartitionToggleAction"),
                Partition.Arming.DISARMED,
                "systemstruct.disarmpartition");
    }
}
