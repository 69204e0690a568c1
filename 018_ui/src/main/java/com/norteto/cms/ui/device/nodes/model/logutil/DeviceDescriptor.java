/*
 * Describes a Device for the activity log, using "Device." plus getId() as the id and the device
 * name as the label. A non-Device or null subject gives null.
 */
package com.norteto.cms.ui.device.nodes.model.logutil;

import com.norteto.activitylogger.api.LogSubjectDescriptor;
import com.norteto.cms.device.api.Device;

public class DeviceDescriptor implements LogSubjectDescriptor {

    @Override
    public SubjectDescription describeThis(final Object subject) {
        SubjectDescription result = null;
        if (subject instanceof Device) {
            final Device device = (Device) subject;
            final String id        = String.format("Device.%s", device.getId());
            // Unlike DeviceFolderDescriptor, no check replaces a null name with an empty string.
            final String displayId = device.getName();
            result = new SubjectDescription(id, displayId);
        }
        return result;
    }

}
