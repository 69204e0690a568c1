/*
 * Stores each logged activity as a row in ACTIVITIES and, once getActivities has been called, also
 * appends it to an in-memory EventList. The first getActivities call loads every row in ID order
 * and sets loaded. From then on, log keeps the list and the table in step. subjectIds runs
 * parallel to the list so that refreshSubject can find a renamed subject's entries. Subject names
 * come from the first LogSubjectDescriptor that recognises the subject.
 */
package com.norteto.activitylogger.impl;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import com.norteto.acl.api.User;
import com.norteto.activitylogger.api.ActivityRetriever;
import com.norteto.activitylogger.api.GuiActivityLogger;
import com.norteto.activitylogger.api.LogSubjectDescriptor;
import com.norteto.activitylogger.api.LogSubjectDescriptor.SubjectDescription;
import com.norteto.activitylogger.api.WebActivityLogger;
import com.norteto.db.api.DbProvider;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.MissingResourceException;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.lookup.Lookups;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

/** Activities kept in the ACTIVITIES table and mirrored in one live list. */
public final class ActivityStore implements GuiActivityLogger, WebActivityLogger, ActivityRetriever {

    /**
     * Created lazily by getDefault; every ActivityLoggers accessor returns this object.
     */
    private static ActivityStore instance;

    private final JdbcTemplate jdbc;
    private final EventList<Activity> activities = new BasicEventList<>();
    /** The subject id of each entry of activities, for refreshSubject. */
    private final List<String> subjectIds = new ArrayList<>();
    /**
     * False until getActivities has loaded the table. While it is false, new rows go only to the
     * database, and the first load reads them from there.
     */
    private boolean loaded;

    public static synchronized ActivityStore getDefault() {
        if (instance == null) instance = new ActivityStore();
        return instance;
    }

    private ActivityStore() {
        DbProvider db = Lookup.getDefault().lookup(DbProvider.class);
        db.updateDb("com-norteto-activitylogger", 1, ActivityStore.class, "activitylogger-initialize");
        jdbc = new JdbcTemplate(db.getDatasource());
    }

    @Override
    public void logActivity(String key, Object subject, String info) {
        logActivity(key, subject, info, new Date());
    }

    @Override
    public void logActivity(String key, Object subject, String info, Date time) {
        User u = Lookups.forPath("com-norteto-acl").lookup(User.class);
        // The GUI user is whatever User is registered in the com-norteto-acl folder; if there is
        // none, the activity is stored without a user name.
        log(key, u == null ? null : u.getName(), subject, info, time);
    }

    @Override
    public void logActivity(String key, User user, Object subject, String info) {
        log(key, user == null ? null : user.getName(), subject, info, new Date());
    }

    private synchronized void log(String key, String user, Object subject, String info, Date time) {
        SubjectDescription d = describe(subject);
        String subjectId = d == null ? null : d.getId();
        // Without a descriptor, the subject's toString is stored as its name and no id is kept, so
        // refreshSubject never matches that row.
        String subjectName = d == null ? (subject == null ? null : subject.toString()) : d.getDisplayId();
        Timestamp ts = new Timestamp(time.getTime());
        jdbc.update("INSERT INTO ACTIVITIES (TS, ACTIVITY, USERNAME, SUBJECT_ID, SUBJECT, INFO) VALUES (?, ?, ?, ?, ?, ?)",
                ts, key, user, subjectId, subjectName, info);
        // Rows are added to the list only after loading; before that, the first query picks up the
        // row just inserted, and adding it here too would list it twice.
        if (loaded) add(subjectId, activity(ts.getTime(), key, user, subjectName, info));
    }

    @Override
    public synchronized void refreshSubject(Object subject) {
        SubjectDescription d = describe(subject);
        if (d == null || d.getId() == null) return;
        // For rows whose name is NULL, SUBJECT <> ? alone is unknown, hence the IS NULL test. Rows
        // already showing the new name are skipped, so n is 0 when nothing changed and the list
        // scan is avoided.
        int n = jdbc.update("UPDATE ACTIVITIES SET SUBJECT = ? WHERE SUBJECT_ID = ? AND (SUBJECT IS NULL OR SUBJECT <> ?)",
                d.getDisplayId(), d.getId(), d.getDisplayId());
        if (n == 0 || !loaded) return;
        activities.getReadWriteLock().writeLock().lock();
        try {
            for (int i = 0; i < activities.size(); i++) {
                // Index i is valid in both lists because add and clear change them together.
                if (d.getId().equals(subjectIds.get(i))) {
                    Activity a = activities.get(i);
                    activities.set(i, new Activity(a.getTimestamp(), a.getCategoryName(), a.getTypeName(),
                            a.getUserName(), d.getDisplayId(), a.getInfo()));
                }
            }
        } finally {
            activities.getReadWriteLock().writeLock().unlock();
        }
    }

    @Override
    public synchronized EventList<Activity> getActivities() {
        if (!loaded) {
            loaded = true;
            // Sorting by ID keeps the list oldest first, the same order in which log appends.
            jdbc.query("SELECT TS, ACTIVITY, USERNAME, SUBJECT_ID, SUBJECT, INFO FROM ACTIVITIES ORDER BY ID",
                    new RowCallbackHandler() {
                @Override
                public void processRow(ResultSet rs) throws SQLException {
                    add(rs.getString(4), activity(rs.getTimestamp(1).getTime(), rs.getString(2),
                            rs.getString(3), rs.getString(5), rs.getString(6)));
                }
            });
        }
        return activities;
    }

    @Override
    public synchronized void clear() {
        // The table and then the list are emptied under the same monitor as log, so no new
        // activity can fall between the two.
        jdbc.update("DELETE FROM ACTIVITIES");
        activities.getReadWriteLock().writeLock().lock();
        try {
            subjectIds.clear();
            activities.clear();
        } finally {
            activities.getReadWriteLock().writeLock().unlock();
        }
    }

    private void add(String subjectId, Activity a) {
        activities.getReadWriteLock().writeLock().lock();
        try {
            // Both lists change together under the EventList's write lock, which keeps them
            // index-aligned and lets list readers see the addition as one step.
            subjectIds.add(subjectId);
            activities.add(a);
        } finally {
            activities.getReadWriteLock().writeLock().unlock();
        }
    }

    /** The first registered descriptor that knows the subject, or null. */
    public static SubjectDescription describe(Object subject) {
        if (subject == null) return null;
        for (LogSubjectDescriptor ld : Lookup.getDefault().lookupAll(LogSubjectDescriptor.class)) {
            SubjectDescription d = ld.describeThis(subject);
            if (d != null) return d;
        }
        return null;
    }

    private static Activity activity(long time, String key, String user, String subject, String info) {
        // The category is the key up to its first dot: systemstruct.movenode gives category
        // systemstruct, while the type name is looked up by the full key.
        String category = key.contains(".") ? key.substring(0, key.indexOf('.')) : key;
        return new Activity(time, name(category), name(key), user == null ? "" : user,
                subject == null ? "" : subject, info == null ? "" : info);
    }

    private static String name(String key) {
        try {
            // A key missing from the bundle is shown as the raw key.
            return NbBundle.getMessage(ActivityStore.class, key);
        } catch (MissingResourceException ex) {
            return key;
        }
    }
}
