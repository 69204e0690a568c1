/*
 * Builds the activity-log description of a Channel: an id of "Channel." plus IdUtils.channelId,
 * and a label of parent name and channel name. Any other subject, null included, gives null.
 */
package com.norteto.cms.ui.device.nodes.model.logutil;

import com.norteto.activitylogger.api.LogSubjectDescriptor;
import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.util.IdUtils;

public class ChannelDescriptor implements LogSubjectDescriptor {

    @Override
    public SubjectDescription describeThis(final Object subject) {
        SubjectDescription result = null;
        if (subject instanceof Channel) {
            final Channel channel = (Channel) subject;
            final String id        = String.format("Channel.%s", IdUtils.channelId(channel));
            // For example, channel "In1" under device "Gate" is labelled "Gate/In1".
            final String displayId = String.format("%s/%s", channel.getParent().getName(), channel.getName());
            result = new SubjectDescription(id, displayId);
        }
        return result;
    }

}
