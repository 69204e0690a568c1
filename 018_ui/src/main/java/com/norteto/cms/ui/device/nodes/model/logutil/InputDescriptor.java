/*
 * Describes an Input for the activity log, using "Input." plus IdUtils.inputId as the id and
 * "parent name/input name" as the label. Any other subject gives null.
 */
package com.norteto.cms.ui.device.nodes.model.logutil;

import com.norteto.activitylogger.api.LogSubjectDescriptor;
import com.norteto.cms.device.api.Input;
import com.norteto.cms.device.util.IdUtils;

public class InputDescriptor implements LogSubjectDescriptor {

    @Override
    public SubjectDescription describeThis(final Object subject) {
        SubjectDescription result = null;
        if (subject instanceof Input) {
            final Input input = (Input) subject;
            final String id        = String.format("Input.%s", IdUtils.inputId(input));
            // getParent() is used without a null check, so an input passed here needs a parent.
            // For example, "Door" on "Panel1" gives "Panel1/Door".
            final String displayId = String.format("%s/%s", input.getParent().getName(), input.getName());
            result = new SubjectDescription(id, displayId);
        }
        return result;
    }

}
