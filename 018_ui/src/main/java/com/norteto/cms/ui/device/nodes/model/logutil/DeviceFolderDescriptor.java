/*
 * Describes a DeviceFolder for the activity log, using "DeviceFolder." plus its id as the id and
 * the folder name as the label. Any other subject gives null.
 */
package com.norteto.cms.ui.device.nodes.model.logutil;

import com.norteto.activitylogger.api.LogSubjectDescriptor;
import com.norteto.cms.device.api.DeviceFolder;

public class DeviceFolderDescriptor implements LogSubjectDescriptor {

    @Override
    public SubjectDescription describeThis(final Object subject) {
        SubjectDescription result = null;
        if (subject instanceof DeviceFolder) {
            final DeviceFolder folder = (DeviceFolder) subject;
            final String id        = String.format("DeviceFolder.%s", folder.getId());
            final String name      = folder.getName();
            // A null folder name becomes an empty label, so this description never carries a null
            // display id.
            final String displayId = name == null ? "" : name;
            result = new SubjectDescription(id, displayId);
        }
        return result;
    }

}
