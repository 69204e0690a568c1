package com.norteto.activitylogger.activitytypes;

import com.norteto.activitylogger.impl.ActivityStore;
import com.norteto.activitylogger.api.LogSubjectDescriptor.SubjectDescription;
import org.openide.util.NbBundle;

/** Info texts of the systemstruct activities. */
public final class SystemStructLogs {

    private SystemStructLogs() {
    }

    /** Info of systemstruct.movenode: the folder the node was moved into. */
    public static String moveNodeInfo(Object target) {
        SubjectDescription d = ActivityStore.describe(target);
        return NbBundle.getMessage(SystemStructLogs.class, "moveNodeInfo", d == null ? String.valueOf(target) : d.getDisplayId());
    }

    /** Info of systemstruct.newdevice when discovery added the device. */
    public static String newWithDiscoveryInfo() {
        return NbBundle.getMessage(SystemStructLogs.class, "newWithDiscoveryInfo");
    }
}
