/*
 * Describes a Server for the activity log, using "Server." plus getId() as the id and the server
 * name as the label. Any other subject gives null.
 */
package com.norteto.cms.ui.device.nodes.model.logutil;

import com.norteto.activitylogger.api.LogSubjectDescriptor;
import com.norteto.cms.device.api.Server;

public class ServerDescriptor implements LogSubjectDescriptor {

    @Override
    public SubjectDescription describeThis(final Object subject) {
        SubjectDescription result = null;
        if (subject instanceof Server) {
            final Server server = (Server) subject;
            // The type prefix keeps ids distinct across kinds, so a server and a device with raw
            // id 3 become "Server.3" and "Device.3".
            final String id        = String.format("Server.%s", server.getId());
            final String displayId = server.getName();
            result = new SubjectDescription(id, displayId);
        }
        return result;
    }

}
