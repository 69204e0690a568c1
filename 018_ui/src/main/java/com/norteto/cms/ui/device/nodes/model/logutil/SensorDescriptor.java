/*
 * Describes a Sensor for the activity log, using "Sensor." plus IdUtils.sensorId as the id and
 * "parent name/sensor name" as the label. Any other subject gives null.
 */
package com.norteto.cms.ui.device.nodes.model.logutil;

import com.norteto.activitylogger.api.LogSubjectDescriptor;
import com.norteto.cms.device.api.Sensor;
import com.norteto.cms.device.util.IdUtils;

public class SensorDescriptor implements LogSubjectDescriptor {

    @Override
    public SubjectDescription describeThis(final Object subject) {
        SubjectDescription result = null;
        if (subject instanceof Sensor) {
            final Sensor sensor = (Sensor) subject;
            final String id        = String.format("Sensor.%s", IdUtils.sensorId(sensor));
            // The parent is dereferenced without a check, so a sensor passed here needs one. For
            // example, "Smoke" on "Hall" gives "Hall/Smoke".
            final String displayId = String.format("%s/%s", sensor.getParent().getName(), sensor.getName());
            result = new SubjectDescription(id, displayId);
        }
        return result;
    }

}
