/*
 * Read-only view that shows each Activity in the source as its subject name, keeping indexes one
 * to one with the source.
 */
package com.norteto.cms.ui.activitylog;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.TransformedList;
import ca.odell.glazedlists.event.ListEvent;

import com.norteto.activitylogger.api.ActivityRetriever.Activity;

class SubjectTransformedList extends TransformedList<Activity, String> {

    SubjectTransformedList(EventList<Activity> source) {
        super(source);
        source.addListEventListener(this);
    }

    @Override
    public String get(int index) {
        return source.get(index).getSubjectName();
    }

    protected boolean isWritable() {
        return false;
    }

    public void listChanged(ListEvent<Activity> listChanges) {
        // Forwarding the event as is works because the transform never adds, drops or reorders
        // elements.
        updates.forwardEvent(listChanges);
    }

}
