package com.norteto.activitylogger.api;

import com.norteto.acl.api.User;

/** Logs what a user of another front end (not the GUI) does; key is {@code category.type}. */
public interface WebActivityLogger {

    void logActivity(String key, User user, Object subject, String info);
}
