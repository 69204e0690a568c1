package com.norteto.activitylogger.api;

import java.util.Date;

/** Logs what the logged-in user does; key is {@code category.type}. */
public interface GuiActivityLogger {

    void logActivity(String key, Object subject, String info);

    void logActivity(String key, Object subject, String info, Date time);

    /** Updates the subject's name in the logged activities after it was renamed. */
    void refreshSubject(Object subject);
}
