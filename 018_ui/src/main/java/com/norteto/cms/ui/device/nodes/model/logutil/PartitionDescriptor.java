/*
 * Describes a Partition for the activity log, using "Partition." plus IdUtils.partitionId as the
 * id and "panel name/partition name" as the label. Other subjects give null.
 */
package com.norteto.cms.ui.device.nodes.model.logutil;

import com.norteto.activitylogger.api.LogSubjectDescriptor;
import com.norteto.cms.device.api.Partition;
import com.norteto.cms.device.util.IdUtils;

public class PartitionDescriptor implements LogSubjectDescriptor {

    @Override
    public SubjectDescription describeThis(final Object subject) {
        SubjectDescription result = null;
        if (subject instanceof Partition) {
            final Partition partition = (Partition) subject;
            final String id        = String.format("Partition.%s", IdUtils.partitionId(partition));
            // The prefix comes from getPanel(), not getParent(). For example, partition "Zone A"
            // in panel "Main" shows as "Main/Zone A".
            final String displayId = String.format("%s/%s", partition.getPanel().getName(), partition.getName());
            result = new SubjectDescription(id, displayId);
        }
        return result;
    }

}
