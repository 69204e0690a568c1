/*
 * Hands out the one ActivityStore under three roles, so GUI logging, web logging and retrieval
 * share the same table and live list.
 */
package com.norteto.activitylogger.api;

import com.norteto.activitylogger.impl.ActivityStore;

public final class ActivityLoggers {

    private ActivityLoggers() {
    }

    public static GuiActivityLogger getDefaultGuiLogger() {
        return ActivityStore.getDefault();
    }

    public static WebActivityLogger getDefaultWebLogger() {
        return ActivityStore.getDefault();
    }

    public static ActivityRetriever getDefaultRetriever() {
        return ActivityStore.getDefault();
    }
}
