package com.norteto.activitylogger.api;

/** Names the subjects of logged activities; registered in the default Lookup. */
public interface LogSubjectDescriptor {

    /** The subject's description, or null if this descriptor does not know the subject. */
    SubjectDescription describeThis(Object subject);

    class SubjectDescription {

        private final String id;
        private final String displayId;

        public SubjectDescription(String id, String displayId) {
            this.id = id;
            this.displayId = displayId;
        }

        public String getId() {
            return id;
        }

        public String getDisplayId() {
            return displayId;
        }
    }
}
