/*
 * Checks that ListMatcherEditor fills the JList from the log's values and filters the log by what
 * is selected there. getString is overridden to match on user name. Three entries from two users
 * give two list items; selecting "op" leaves its single entry, and clearing the selection shows
 * all three.
 */
package com.norteto.cms.ui.activitylog;

import static org.junit.Assert.assertEquals;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;

import com.norteto.activitylogger.api.ActivityRetriever.Activity;

import javax.swing.JList;

import org.junit.Test;

public class ListMatcherEditorTest {

    @Test
    public void selectedUsersFilterTheLogAndNoSelectionShowsAll() {
        EventList<Activity> log = new BasicEventList<>();
        log.add(new Activity(1, "session", "login", "admin", null, null));
        log.add(new Activity(2, "session", "login", "op", null, null));
        log.add(new Activity(3, "systemstruct", "renamedevice", "admin", "cam", "a -> b"));
        JList<String> users = new JList<>();
        FilterList<Activity> shown = new FilterList<>(log, new ListMatcherEditor(log, users) {
            @Override
            String getString(Activity activity) {
                return activity.getUserName();
            }
        });
        // "admin" appears in two entries but is listed once.
        assertEquals(2, users.getModel().getSize());

        users.setSelectedValue("op", false);
        assertEquals(1, shown.size());
        assertEquals("op", shown.get(0).getUserName());

        users.clearSelection();
        assertEquals(3, shown.size());
    }
}
