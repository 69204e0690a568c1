/*
 * A Swing panel that lists event entries in a table, with a toolbar for clearing the table and
 * exporting it as CSV. Entries go into a thread-safe Glazed Lists list wrapped in a FilterList,
 * whose PermissionMatcher hides channel events the user has no privilege for, and the table shows
 * the filtered list. Row selections are published to the shared EventSelectionLookup, and a lookup
 * listener records the globally selected entry. Before a clear, checkIfIsDisplayed compares the
 * two, so that a later selection event with no valid row can publish null. Column order, widths
 * and sorting can be saved to and restored from Properties.
 */
package com.norteto.cms.ui.event.table;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.TransformedList;
import ca.odell.glazedlists.matchers.Matcher;
import ca.odell.glazedlists.swing.EventTableModel;
import ca.odell.glazedlists.swing.TableComparatorChooser;

import com.norteto.acl.api.UserUtils;
import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.NotifierEventSource;
import com.norteto.cms.device.util.IdUtils;
import com.norteto.cms.ui.event.LiveEventDetailTopComponent;
import com.norteto.util.swing.table.ActionCsvExport;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.NbBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventTablePanel extends JPanel {

    private JToolBar barTop;
    private JButton btnClear;
    private JButton btnCsvExport;
    private EventTable eventTable;
    /**
     * After construction this holds the FilterList over the thread-safe base list. Code that
     * changes it must take its read/write lock, as ClearAction does.
     */
    private TransformedList<EventTableEntry, EventTableEntry> events;
    /**
     * Lookup result tracking the global event selection.
     */
    private Lookup.Result<EventTableEntry> result;
    /**
     * Kept up to date by the lookup listener and compared by identity in checkIfIsDisplayed.
     */
    private EventTableEntry currentGlobalSelected = null;
    /**
     * Set by checkIfIsDisplayed and reset by SelectionListener after it publishes null, so null is
     * published only when this table's row was the global selection.
     */
    private boolean nowDisplayed = false;

    /**
     * Chooses the privilege name used by the toolbar actions and the activity-log keys for clear
     * and export.
     */
    private boolean containsLiveEvents;

    private final Logger log = LoggerFactory.getLogger(EventTablePanel.class);

    /**
     * Creates a panel that doesn't contain live events.
     */
    public EventTablePanel() {
        this(false);
    }

    /**
     * Creates a new event table panel.
     *
     * @param containsLiveEvents if this panel contains live events set to true,
     * otherwise set to false.
     */
    public EventTablePanel(boolean containsLiveEvents) {
        this.containsLiveEvents = containsLiveEvents;
        // Must run first, because eventTable is created there and the next steps use it.
        this.initTablePanel();
        this.events = GlazedLists.threadSafeList(new BasicEventList<EventTableEntry>());
        // Replaces the field with the filter, so the table and getEvents only ever see permitted
        // entries. The base list is reached only through the filter.
        this.events = new FilterList<EventTableEntry>(events, new PermissionMatcher());
        eventTable.setEventList(events);
        eventTable.getSelectionModel().addListSelectionListener(new SelectionListener());
        this.result = EventSelectionLookup.getDefault().lookupResult(EventTableEntry.class);
        // Only the first instance in the result is kept, and an empty result clears the record.
        result.addLookupListener(new LookupListener() {
            @Override
            public void resultChanged(LookupEvent ev) {
                Collection<? extends EventTableEntry> data = result.allInstances();
                if (!data.isEmpty()) {
                    currentGlobalSelected = data.iterator().next();
                } else {
                    currentGlobalSelected = null;
                }
            }
        });
    }

    /**
     * Initialize table panel's gui components.
     */
    public final void initTablePanel() {
        btnClear = new javax.swing.JButton();
        btnCsvExport = new javax.swing.JButton();
        barTop = new javax.swing.JToolBar();
        eventTable = new EventTable();
        btnClear.setAction(new ClearAction());
        // The exporter is registered as a selection listener and bound to the table. ExportAction
        // wraps it to add the permission check and logging.
        ActionCsvExport actionCsvExport = new ActionCsvExport();
        eventTable.getSelectionModel().addListSelectionListener(actionCsvExport);
        actionCsvExport.setTable(this.eventTable);
        btnCsvExport.setAction(new ExportAction(actionCsvExport));
        barTop.setRollover(true);
        this.setLayout(new java.awt.BorderLayout());
        barTop.add(btnClear);
        barTop.add(btnCsvExport);
        this.add(barTop, java.awt.BorderLayout.NORTH);
        this.add(new JScrollPane(eventTable), java.awt.BorderLayout.CENTER);
    }

    public EventTable getTable() {
        return this.eventTable;
    }

    /**
     * Sets nowDisplayed only when the lead row is valid and holds the same object as the global
     * selection. It never sets the flag back to false. For example, with lead index 3 of 5 rows
     * holding currentGlobalSelected, the flag becomes true.
     */
    public void checkIfIsDisplayed() {
        int leadSelectionIndex = this.eventTable.getSelectionModel().getLeadSelectionIndex();
        EventTableModel tableModel = (EventTableModel) this.eventTable.getModel();
        if ((leadSelectionIndex != -1) && (leadSelectionIndex < tableModel.getRowCount())) {
            boolean selected = currentGlobalSelected == tableModel.getElementAt(leadSelectionIndex);
            if (selected) {
                nowDisplayed = true;
            }
        }

    }

    public TransformedList<EventTableEntry, EventTableEntry> getEvents() {
        return this.events;
    }

    private void initComponents() {

        setLayout(new BorderLayout());

    }

    /**
     * Live and stored tables are guarded by separate privileges.
     */
    private boolean areTableActionsPermitted() {
        if (this.containsLiveEvents) {
            return UserUtils.hasUserPrivileges("live_events.table");
        } else {
            return UserUtils.hasUserPrivileges("stored_events.table");
        }
    }

    /**
     * For each view position i, stores the model index shown there and its width. For example, if
     * model column 2 is shown first, column.0.order is 2.
     */
    public void writeProperties(Properties p) {
        p.setProperty("eventtable.version", "1.0");
        TableColumnModel columnModel = eventTable.getColumnModel();
        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            p.setProperty("eventtable.column." + i + ".order", String.valueOf(eventTable.convertColumnIndexToModel(i)));
            p.setProperty("eventtable.column." + i + ".width", String.valueOf(columnModel.getColumn(i).getWidth()));
        }
        p.setProperty("eventtable.sorting", eventTable.getClientProperty(TableComparatorChooser.class).toString());
    }

    /**
     * Only version 1.0 is applied. Positions are handled in ascending order, and the column stored
     * for position i is moved there from wherever it currently sits. For example, order 2 at i=0
     * finds the view index of model column 2 and moves it to 0. Keys that are missing leave that
     * position as it is.
     */
    public void readProperties(Properties p) {
        String version = p.getProperty("eventtable.version");
        if ("1.0".equals(version)) {
            TableColumnModel columnModel = eventTable.getColumnModel();
            for (int i = 0; i < columnModel.getColumnCount(); i++) {
                String order = p.getProperty("eventtable.column." + i + ".order");
                if (order != null) {
                    int fromIndex = eventTable.convertColumnIndexToView(Integer.parseInt(order));
                    eventTable.moveColumn(fromIndex, i);
                }
                // The width goes to whichever column occupies position i after the move above.
                String width = p.getProperty("eventtable.column." + i + ".width");
                if (width != null) {
                    int w = Integer.parseInt(width);
                    columnModel.getColumn(i).setPreferredWidth(w);
                }
            }
            String sorting = p.getProperty("eventtable.sorting");
            if (sorting != null) {
                TableComparatorChooser chooser = (TableComparatorChooser) eventTable.getClientProperty(TableComparatorChooser.class);
                chooser.fromString(sorting);
            }
        } else {
            // A missing or other version is only logged, and the table keeps its current layout.
            log.warn("Unsupported event table serialization version {}", version);
        }
    }

    /**
     * Its enabled state is fixed once, from the privilege check made at construction.
     */
    private class ClearAction extends AbstractAction {

        public ClearAction() {
            putValue(Action.NAME, NbBundle.getMessage(EventTablePanel.class, "EventTablePanel.btnClear.text")); // NOI18N
            putValue(Action.SHORT_DESCRIPTION, NbBundle.getMessage(EventTablePanel.class, "EventTablePanel.btnClear.toolTipText")); // NOI18N
            setEnabled(areTableActionsPermitted());
        }

        /**
         * checkIfIsDisplayed must run before the clear, while the lead row still exists. The
         * button stays disabled and the wait cursor stays up until done() runs on the event
         * thread.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            EventTablePanel.this.getParent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            EventTablePanel.this.btnClear.setEnabled(false);

            checkIfIsDisplayed();
            new SwingWorker<Object, Object>() {

                @Override
                protected Object doInBackground() {
                    // The clear itself runs in done(), on the event thread.
                    return null;
                }

                @Override
                protected void done() {
                    // The write lock keeps other threads that use the shared list from touching it
                    // while it is emptied.
                    EventTablePanel.this.events.getReadWriteLock().writeLock().lock();
                    try {
                        EventTablePanel.this.events.clear();
                    } finally {
                        EventTablePanel.this.events.getReadWriteLock().writeLock().unlock();
                    }
                    EventTablePanel.this.getParent().setCursor(Cursor.getDefaultCursor());
                    EventTablePanel.this.btnClear.setEnabled(true);
                    String eventTypeDescription = containsLiveEvents ? "events.cleantable"
                          : "storedevents.cleantable";
                    ActivityLoggers
                          .getDefaultGuiLogger().logActivity(eventTypeDescription, null, null);
                }
            }.execute();

            // The reset is queued with invokeLater, so it does not wait for the worker.
            if (containsLiveEvents) {
                // Resets the eventdetail component only if displays a live event.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        LiveEventDetailTopComponent.findInstance().setEvent(null);
                    }
                });
            }

        }
    }

    /**
     * Copies its name and tooltip from the delegate once, at construction.
     */
    private class ExportAction extends AbstractAction {

        private final AbstractAction delegate;

        public ExportAction(AbstractAction delegate) {
            super();
            this.delegate = delegate;
            putValue(Action.NAME, delegate.getValue(Action.NAME));
            putValue(Action.SHORT_DESCRIPTION, delegate.getValue(Action.SHORT_DESCRIPTION));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            this.delegate.actionPerformed(e);
            String eventTypeDescription = containsLiveEvents ? "events.exporttable"
                  : "storedevents.exporttable";
            ActivityLoggers.getDefaultGuiLogger().logActivity(eventTypeDescription, null, null);
        }

        @Override
        public boolean isEnabled() {
            return this.delegate.isEnabled() && areTableActionsPermitted();
        }
    }

    /**
     * Events whose source is a Channel need the device permission prefix followed by the channel
     * id. Events from any other source always pass.
     */
    private class PermissionMatcher implements Matcher<EventTableEntry> {

        @Override
        public boolean matches(EventTableEntry item) {
            NotifierEventSource source = item.getEvent().getSource();
            if (source instanceof Channel) {
                Channel channel = (Channel) source;
                return UserUtils.hasUserPrivileges(UserUtils.devicePermissionPrefix() + IdUtils.channelId(channel));
            } else {
                return true;
            }
        }
    }

    /**
     * previous suppresses repeat publications of the same entry, and the lock serializes calls to
     * setEntry.
     */
    private class SelectionListener implements ListSelectionListener {

        private final Lock lock = new ReentrantLock();
        private EventTableEntry previous = null;

        public void setEntry(EventTableEntry entry) {
            lock.lock();
            try {
                // The comparison is by identity, so selecting the same entry again publishes
                // nothing. Publishing null also records null as previous.
                if (previous != entry) {
                    log.trace("{} selected", entry);
                    this.previous = entry;
                    EventSelectionLookup.getDefault().set(entry);
                }
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Only the final event of an adjustment is handled, so a drag selection publishes a
            // single entry.
            if (e.getValueIsAdjusting()) { // don't react when still changing something
                return;
            }
            int leadSelectionIndex = EventTablePanel.this.eventTable.getSelectionModel().getLeadSelectionIndex();
            EventTableModel tableModel = (EventTableModel) EventTablePanel.this.eventTable.getModel();
            if ((leadSelectionIndex != -1) && (leadSelectionIndex < tableModel.getRowCount())) {
                log.trace("New selection index: {}/{}", leadSelectionIndex, tableModel.getRowCount());
                EventTableEntry entry = (EventTableEntry) tableModel.getElementAt(leadSelectionIndex);
                setEntry(entry);
            } else { // leadSelectionIndex == -1 or >= tableModel.getRowCount()
                // Without a valid lead row, null is published only if this table showed the global
                // selection. Otherwise the global selection from another view is left as it is.
                if (nowDisplayed) {
                    setEntry(null);
                    nowDisplayed = false;
                }
            }
        }
    }
}
