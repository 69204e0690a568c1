/*
 * Describes an Output for the activity log, using "Output." plus IdUtils.outputId as the id and
 * "parent name/output name" as the label. Any other subject gives null.
 */
package com.norteto.cms.ui.device.nodes.model.logutil;

import com.norteto.activitylogger.api.LogSubjectDescriptor;
import com.norteto.cms.device.api.Output;
import com.norteto.cms.device.util.IdUtils;

public class OutputDescriptor implements LogSubjectDescriptor {

    @Override
    public SubjectDescription describeThis(final Object subject) {
        SubjectDescription result = null;
        if (subject instanceof Output) {
            final Output output = (Output) subject;
            final String id        = String.format("Output.%s", IdUtils.outputId(output));
            // The parent is read without a null check, so an output passed here needs one. For
            // example, "Siren" on "Gate" gives "Gate/Siren".
            final String displayId = String.format("%s/%s", output.getParent().getName(), output.getName());
            result = new SubjectDescription(id, displayId);
        }
        return result;
    }

}
