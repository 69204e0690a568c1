package com.norteto.cms.ui.activitylog;

import ca.odell.glazedlists.matchers.AbstractMatcherEditor;
import ca.odell.glazedlists.matchers.Matcher;

import com.norteto.activitylogger.api.ActivityRetriever.Activity;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;

import javax.swing.JFormattedTextField;

import org.jdesktop.swingx.JXDatePicker;

class TimestampMatcherEditor extends AbstractMatcherEditor<Activity> implements PropertyChangeListener {
    private final JFormattedTextField fromEditor;
    private final JFormattedTextField toEditor;
    /**
     * MIN_VALUE and MAX_VALUE stand for an open bound. The initial old range is therefore
     * unbounded, which matches everything.
     */
    private long oldFrom = Long.MIN_VALUE;
    private long oldTo = Long.MAX_VALUE;

    TimestampMatcherEditor(JXDatePicker dpFrom, JXDatePicker dpTo) {
        fromEditor = dpFrom.getEditor();
        toEditor = dpTo.getEditor();
        fromEditor.addPropertyChangeListener("value", this);
        toEditor.addPropertyChangeListener("value", this);
        // The event is never read. With both pickers empty the range equals the initial one, so
        // nothing fires.
        propertyChange(null);
    }

    /**
     * Invoked when the date value is changed
     */
    public final void propertyChange(PropertyChangeEvent e) {
        long newFrom = getTime(fromEditor, Long.MIN_VALUE);
        long newTo = getTime(toEditor, Long.MAX_VALUE);

        if (newFrom == oldFrom && newTo == oldTo) { // eliminates useless changes
            return;
        }

        // A from later than to, such as 2000 to 1000, matches nothing. This range is still stored
        // as the old range below.
        if (newFrom > newTo) { // some invalid range was entered
            fireMatchNone();
        } else if (newFrom == Long.MIN_VALUE && newTo == Long.MAX_VALUE) {
            // since this range is as big as possible, it must match everything
            fireMatchAll();
        } else if (newFrom <= oldFrom && newTo >= oldTo) {
            // since the range contains the old range, all original matches
            // are still included in the new range
            fireRelaxed(new TimestampMatcher(newFrom, newTo));
        } else if (newFrom >= oldFrom && newTo <= oldTo) {
            // since the range is entirely contained in the old range,
            // we know that no extra elements will match, but some elements
            // that did match may no longer match.
            fireConstrained(new TimestampMatcher(newFrom, newTo));
        } else {
            // the new range only partly overlaps the old one, so elements
            // may have been added as well as removed. Hence, we must fire
            // a change indicating that anything may have changed.
            fireChanged(new TimestampMatcher(newFrom, newTo));
        }

        // Later comparisons measure against this range, so the old values must be updated only
        // after firing.
        oldFrom = newFrom;
        oldTo = newTo;
    }

    private static long getTime(JFormattedTextField editor, long fallBackTime) {
        // The editor value must be a Date or null; any other type throws ClassCastException.
        Date time = (Date) editor.getValue();
        return time != null ? time.getTime() : fallBackTime;
    }


    /**
     * Matches activities whose timestamp lies within the range.
     */
    private static class TimestampMatcher implements Matcher<Activity> {
        private final long from;
        private final long to;

        private TimestampMatcher(long from, long to) {
            this.from = from;
            this.to = to;
        }

        public boolean matches(Activity item) {
            long timestamp = item.getTimestamp();
            // Both bounds are inclusive, so a range of 1000 to 2000 matches timestamps 1000 and
            // 2000.
            if (timestamp < from) return false;
            if (timestamp > to) return false;
            return true;
        }
    }
}
