/*
 * Read side of the activity log: a live list of immutable Activity records, plus a way to empty
 * it.
 */
package com.norteto.activitylogger.api;

import ca.odell.glazedlists.EventList;

public interface ActivityRetriever {

    /** Every logged activity, oldest first; kept up to date, guarded by its read/write lock. */
    EventList<Activity> getActivities();

    /** Deletes every logged activity. */
    void clear();

    /**
     * One logged activity as readers see it. ActivityStore fills category and type with resolved
     * display names and puts empty strings rather than null in user, subject and info. A rename
     * replaces the whole record rather than changing it.
     */
    final class Activity {

        /**
         * Milliseconds since the epoch.
         */
        private final long timestamp;
        private final String categoryName;
        private final String typeName;
        private final String userName;
        private final String subjectName;
        private final String info;

        public Activity(long timestamp, String categoryName, String typeName, String userName,
                String subjectName, String info) {
            this.timestamp = timestamp;
            this.categoryName = categoryName;
            this.typeName = typeName;
            this.userName = userName;
            this.subjectName = subjectName;
            this.info = info;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public String getTypeName() {
            return typeName;
        }

        public String getUserName() {
            return userName;
        }

        public String getSubjectName() {
            return subjectName;
        }

        public String getInfo() {
            return info;
        }
    }
}
