package com.norteto.cms.ui.activitylog;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.TransformedList;
import ca.odell.glazedlists.UniqueList;
import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.matchers.AbstractMatcherEditor;
import ca.odell.glazedlists.matchers.Matcher;
import ca.odell.glazedlists.swing.EventListModel;

import com.norteto.activitylogger.api.ActivityRetriever.Activity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A matcher editor that filters activities by the strings selected in a JList.
 * The JList shows the distinct, sorted strings of the source activities.
 */
abstract class ListMatcherEditor extends AbstractMatcherEditor<Activity> implements ListSelectionListener {


    private final JList jList;
    private Set<Object> oldSelection = new HashSet<>();

    ListMatcherEditor(EventList<Activity> source, JList jList) {
        // initialize glazed lists pipeline for providing the filter data

        EventList<String> piped;
        SortedList<String> dataList;
        // The read lock keeps the source from changing while the transformed, unique, filtered and
        // sorted lists attach to it and take their first view of it.
        source.getReadWriteLock().readLock().lock();
        try {
            // transform Activity => String
            piped = new LMETransformedList(source);
            // distinct values only
            piped = new UniqueList<String>(piped);
            // drop null values
            piped = new FilterList<String>(piped, new Matcher<String>() {
                @Override
                public boolean matches(String element) {
                    return element != null;
                }
            });
            // Sorting comes last, so the JList shows each non-null string once, in natural String
            // order.
            dataList = new SortedList<String>(piped);
        } finally {
            source.getReadWriteLock().readLock().unlock();
        }

        this.jList = jList;
        jList.setModel(new EventListModel(dataList)); //EventListModel from glazed lists

        // make the filter live from the beginning
        jList.addListSelectionListener(this);
        // The event argument is never read, so null is accepted. With nothing selected both sets
        // are empty and nothing fires. Only a selection already present in the JList installs a
        // matcher here.
        valueChanged(null);
    }

    /**
     * Activities for which this returns null never appear in the JList, so they match only while
     * the selection is empty and everything passes.
     */
    abstract String getString(Activity activity);

    /**
     * Invoked when a new value is selected in the list.
     */
    public final void valueChanged(ListSelectionEvent e) {
        Set<Object> newSelection = new HashSet<>(Arrays.asList(jList.getSelectedValues()));

        if (oldSelection.equals(newSelection)) { // eliminates useless changes
            return;
        }

        if (newSelection.isEmpty()) {
            fireMatchAll(); // selecting nothing means everything passes through
        } else {
            // An empty old selection meant match-all, so any non-empty selection can only narrow
            // it. For example, {a,b} to {a} is constrained, {a} to {a,b} is relaxed, and {a} to
            // {b} is changed.
            if (oldSelection.isEmpty() || oldSelection.containsAll(newSelection)) {
                fireConstrained(new LMEMatcher(newSelection));
            } else if (newSelection.containsAll(oldSelection)) {
                fireRelaxed(new LMEMatcher(newSelection));
            } else {
                fireChanged(new LMEMatcher(newSelection));
            }
        }
        oldSelection = newSelection;
    }

    /**
     * Matches activities whose string is in the selection.
     */
    private class LMEMatcher implements Matcher<Activity> {
        private Set<Object> selection;

        private LMEMatcher(Set<Object> selection) {
            // The matcher keeps its own copy, so it does not depend on the set it was built from.
            this.selection = new HashSet<>(selection);
        }

        public boolean matches(Activity item) {
            return selection.contains(getString(item));
        }
    }

    /**
     * Index i here is the string of source element i, so source events are forwarded unchanged.
     */
    private class LMETransformedList extends TransformedList<Activity, String>{

        private LMETransformedList(EventList<Activity> source) {
            super(source);
            source.addListEventListener(this);
        }
        public String get(int index) {
            return getString(source.get(index));

        }
        protected boolean isWritable() {
            return false;
        }
        public void listChanged(ListEvent<Activity> listChanges) {
            updates.forwardEvent(listChanges);
        }
    }

}
