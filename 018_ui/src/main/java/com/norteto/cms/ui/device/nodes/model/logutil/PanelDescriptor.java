/*
 * Describes a Panel for the activity log, using "Panel." plus getId() as the id and the panel
 * name, as returned, as the label. Non-Panel subjects give null.
 */
package com.norteto.cms.ui.device.nodes.model.logutil;

import com.norteto.activitylogger.api.LogSubjectDescriptor;
import com.norteto.cms.device.api.Panel;

public class PanelDescriptor implements LogSubjectDescriptor {

    @Override
    public SubjectDescription describeThis(final Object subject) {
        SubjectDescription result = null;
        if (subject instanceof Panel) {
            final Panel panel = (Panel) subject;
            // %s uses the id's string form, so an id of 7 yields "Panel.7".
            final String id        = String.format("Panel.%s", panel.getId());
            final String displayId = panel.getName();
            result = new SubjectDescription(id, displayId);
        }
        return result;
    }

}
