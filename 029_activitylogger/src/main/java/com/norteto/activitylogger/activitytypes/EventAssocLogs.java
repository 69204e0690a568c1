package com.norteto.activitylogger.activitytypes;

import com.norteto.activitylogger.impl.ActivityStore;
import com.norteto.activitylogger.api.LogSubjectDescriptor.SubjectDescription;
import org.openide.util.NbBundle;

/** Info texts of the eventassoc activities. */
public final class EventAssocLogs {

    private EventAssocLogs() {
    }

    /** Info of eventassoc.changeassoc: the channel now associated, null for none. */
    public static String changeAssocInfo(Object channel) {
        if (channel == null) return NbBundle.getMessage(EventAssocLogs.class, "changeAssocInfo.none");
        SubjectDescription d = ActivityStore.describe(channel);
        return NbBundle.getMessage(EventAssocLogs.class, "changeAssocInfo", d == null ? String.valueOf(channel) : d.getDisplayId());
    }
}
