/*
 * Builds the activity log view: a table of activities from the default retriever, passed through a
 * chain of six filter lists and sorted by timestamp, with buttons to clear the log, export it as
 * CSV, reset the filters and show or hide the filter panel. initComponents creates the widgets
 * first, initTableAndFilters then wires the list chain to them, and toggleFilterPanel starts the
 * filter panel collapsed. Each filter list takes the one before it as its source, so an activity
 * reaches the table only if it passes the timestamp, type, user, subject, info and global filters
 * in turn. Clearing and exporting also depend on the log.management privilege.
 */
package com.norteto.cms.ui.activitylog;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.gui.TableFormat;
import ca.odell.glazedlists.matchers.ThreadedMatcherEditor;
import ca.odell.glazedlists.swing.EventTableModel;
import ca.odell.glazedlists.swing.TableComparatorChooser;
import ca.odell.glazedlists.swing.TextComponentMatcherEditor;

import com.norteto.acl.api.UserUtils;
import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.activitylogger.api.ActivityRetriever;
import com.norteto.util.swing.table.ActionCsvExport;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableCellRenderer;

import org.jdesktop.swingx.JXDatePicker;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;

public class ActivityLogPanel extends JPanel {

    /**
     * Shared by both date pickers and the table renderer, so the pickers and the table show dates
     * in the same default-locale date-time style.
     */
    private static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance();
    /**
     * The toggle button shows the up arrow while the filter panel is visible and the down arrow
     * while it is hidden.
     */
    private static final Icon UPARROW = ImageUtilities.loadImageIcon("com/norteto/cms/ui/activitylog/icons/uparrow.png", true);
    private static final Icon DOWNARROW = ImageUtilities.loadImageIcon("com/norteto/cms/ui/activitylog/icons/downarrow.png", true);
    /**
     * Does the actual CSV export of logTable; ExportAction wraps it so the button also checks the
     * privilege and logs each export.
     */
    private final ActionCsvExport exportAction = new ActionCsvExport();
    /**
     * Field initializers run before the constructor body, so this value is already set when
     * initComponents enables the clear button with it.
     */
    private final boolean hasUserPrivilege = UserUtils.hasUserPrivileges(new String[] {"log.management"});

    /**
     * initComponents must run first because initTableAndFilters reads the fields it creates.
     */
    public ActivityLogPanel() {
        initComponents();
        initTableAndFilters();
        // A new JPanel is visible, so this first toggle hides the filter panel and sets the down
        // arrow.
        toggleFilterPanel();
    }

    /**
     * Builds the list pipeline from source to table: timestamp, type, user, subject, info text and
     * global text filters, then a sorted list that backs the table model. Each filter list gets
     * its matcher editor only after the table is wired.
     */
    private void initTableAndFilters() {
        final EventList<ActivityRetriever.Activity> eventList = ActivityLoggers.getDefaultRetriever().getActivities();

        final FilterList<ActivityRetriever.Activity> timestampFilteredList;
        final FilterList<ActivityRetriever.Activity> typeFilteredList;
        final FilterList<ActivityRetriever.Activity> userFilteredList;
        final FilterList<ActivityRetriever.Activity> subjectFilteredList;
        final FilterList<ActivityRetriever.Activity> textFilteredList;
        final FilterList<ActivityRetriever.Activity> globalFilteredList;
        final SortedList<ActivityRetriever.Activity> sortedEventList;

        // Glazed Lists requires the source's read lock while derived lists are built on it, so the
        // source cannot change in the middle of building the chain.
        eventList.getReadWriteLock().readLock().lock();
        try {
            // The order here is the order the filters apply: each list sees only what passed the
            // list above it.
            timestampFilteredList = new FilterList<ActivityRetriever.Activity>(eventList);
            typeFilteredList = new FilterList<ActivityRetriever.Activity>(timestampFilteredList);
            userFilteredList = new FilterList<ActivityRetriever.Activity>(typeFilteredList);
            subjectFilteredList = new FilterList<ActivityRetriever.Activity>(userFilteredList);
            textFilteredList = new FilterList<ActivityRetriever.Activity>(subjectFilteredList);
            globalFilteredList = new FilterList<ActivityRetriever.Activity>(textFilteredList);
            // The default order is ascending by timestamp; clicking a column header can replace it
            // (see TableComparatorChooser below).
            sortedEventList = new SortedList<ActivityRetriever.Activity>(globalFilteredList, new Comparator<ActivityRetriever.Activity>() {
                @Override
                public int compare(ActivityRetriever.Activity t, ActivityRetriever.Activity t1) {
                    long l1 = t.getTimestamp();
                    long l2 = t1.getTimestamp();
                    // Comparing instead of subtracting keeps the sign right for any two long
                    // values; for example, timestamps 100 and 200 give -1, so the older entry
                    // comes first.
                    return (l1 < l2 ? -1 : (l1 == l2 ? 0 : 1));
                }
            });
        } finally {
            eventList.getReadWriteLock().readLock().unlock();
        }

        TableFormat<ActivityRetriever.Activity> logTableFormat = new LogTableFormat();
        // The table shows the sorted, fully filtered list, so every filter change and every new
        // activity shows up in the table through list events.
        logTable.setModel(new EventTableModel<ActivityRetriever.Activity>(sortedEventList, logTableFormat));
        logTable.setDefaultRenderer(Object.class, new LogCellRender());
        // MULTIPLE_COLUMN_MOUSE lets successive header clicks sort by more than one column,
        // re-sorting sortedEventList.
        TableComparatorChooser.install(logTable, sortedEventList, TableComparatorChooser.MULTIPLE_COLUMN_MOUSE);

        // The export reads from the table, so it writes the rows the filters and sorting currently
        // show.
        exportAction.setTable(logTable);

        // The From and To pickers drive the timestamp filter.
        TimestampMatcherEditor timestampMatcherEditor = new TimestampMatcherEditor(fromDatePicker, toDatePicker);

        // Each list editor is given the list one level above the one it filters, plus the JList
        // whose selection it reads. getString gives the text that stands for an activity in that
        // list; for category "A" and type "B" this one returns "A - B".
        ListMatcherEditor typeListMatcherEditor =
                new ListMatcherEditor(timestampFilteredList, typeList) {
                    @Override
                    String getString(ActivityRetriever.Activity activity) {
                        return String.format("%s - %s", activity.getCategoryName(), activity.getTypeName());
                    }
                };
        ListMatcherEditor userListMatcherEditor =
                new ListMatcherEditor(typeFilteredList, userList) {
                    @Override
                    String getString(ActivityRetriever.Activity activity) {
                        return activity.getUserName();
                    }
                };
        ListMatcherEditor subjectListMatcherEditor =
                new ListMatcherEditor(userFilteredList, subjectList) {
                    @Override
                    String getString(ActivityRetriever.Activity activity) {
                        return activity.getSubjectName();
                    }
                };
        // The info field is matched only against the info text; the global field is matched
        // against five fields (see the two filterators).
        TextComponentMatcherEditor infoMatcherEditor = new TextComponentMatcherEditor(infoTextField, new InfoFilterator());
        TextComponentMatcherEditor globalMatcherEditor = new TextComponentMatcherEditor(globalFilterTextField, new GlobalFilterator());

        // ThreadedMatcherEditor moves the filtering work off the calling thread, so typing in a
        // text field does not block while the lists refilter.
        timestampFilteredList.setMatcherEditor(new ThreadedMatcherEditor<ActivityRetriever.Activity>(timestampMatcherEditor));
        typeFilteredList.setMatcherEditor(new ThreadedMatcherEditor<ActivityRetriever.Activity>(typeListMatcherEditor));
        userFilteredList.setMatcherEditor(new ThreadedMatcherEditor<ActivityRetriever.Activity>(userListMatcherEditor));
        subjectFilteredList.setMatcherEditor(new ThreadedMatcherEditor<ActivityRetriever.Activity>(subjectListMatcherEditor));
        textFilteredList.setMatcherEditor(new ThreadedMatcherEditor<ActivityRetriever.Activity>(infoMatcherEditor));
        globalFilteredList.setMatcherEditor(new ThreadedMatcherEditor<ActivityRetriever.Activity>(globalMatcherEditor));
    }

    private void toggleFilterPanel() {
        // isVisible is read again after the flip, so the icon matches the new state.
        filterPanel.setVisible(!filterPanel.isVisible());
        toggleFilterPannelButton.setIcon(filterPanel.isVisible() ? UPARROW : DOWNARROW);
    }

    /**
     * Resets every filter control: the global and info texts, both dates and the three list
     * selections. The matcher editors watch these controls, so clearing them is what removes the
     * filtering.
     */
    private void cleanFilters() {
        globalFilterTextField.setText(null);

        fromDatePicker.setDate(null);
        toDatePicker.setDate(null);
        infoTextField.setText(null);
        typeList.clearSelection();
        userList.clearSelection();
        subjectList.clearSelection();
    }

    /**
     * Creates and lays out all widgets. The top row holds the clear, export and global filter
     * controls, the collapsible filter panel sits below it, and the log table fills the rest.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // <editor-fold defaultstate="collapsed" desc="Generated Code">

        clearButton = new JButton();
        exportButton = new JButton();
        globalFilterLabel = new JLabel();
        globalFilterTextField = new JTextField();
        cleanButton = new JButton();
        toggleFilterPannelButton = new JButton();
        filterPanel = new JPanel();
        fromLabel = new JLabel();
        fromDatePicker = new JXDatePicker();
        toLabel = new JLabel();
        toDatePicker = new JXDatePicker();
        infoLabel = new JLabel();
        infoTextField = new JTextField();
        typeLabel = new JLabel();
        typeScrollPane = new JScrollPane();
        typeList = new JList<>();
        userLabel = new JLabel();
        userScrollPane = new JScrollPane();
        userList = new JList<>();
        subjectLabel = new JLabel();
        subjectScrollPane = new JScrollPane();
        subjectList = new JList<>();
        logScrollPane = new JScrollPane();
        logTable = new JTable();

        clearButton.setText(NbBundle.getMessage(ActivityLogPanel.class, "ActivityLogPanel.clearButton.text")); // NOI18N
        // Without the log.management privilege the clear button stays disabled.
        clearButton.setEnabled(hasUserPrivilege);
        clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                clearButtonActionPerformed(evt);
            }
        });

        // The button takes its text, tooltip and enabled state from the ExportAction wrapper
        // instead of from its own settings.
        exportButton.setAction(new ExportAction(exportAction));

        globalFilterLabel.setText(NbBundle.getMessage(ActivityLogPanel.class, "ActivityLogPanel.globalFilterLabel.text")); // NOI18N

        cleanButton.setIcon(new ImageIcon(getClass().getResource("/com/norteto/cms/ui/activitylog/icons/cross.png"))); // NOI18N
        cleanButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cleanButtonActionPerformed(evt);
            }
        });

        // This initial icon is replaced at once, because the constructor's toggleFilterPanel call
        // hides the panel.
        toggleFilterPannelButton.setIcon(new ImageIcon(getClass().getResource("/com/norteto/cms/ui/activitylog/icons/uparrow.png"))); // NOI18N
        toggleFilterPannelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                toggleFilterPannelButtonActionPerformed(evt);
            }
        });

        // The filter panel is a three-column grid: row 0 holds the From, To and Info labels, row 1
        // their fields, row 2 the Type, User and Subject labels, and row 3 their lists.
        filterPanel.setLayout(new GridBagLayout());

        fromLabel.setText(NbBundle.getMessage(ActivityLogPanel.class, "ActivityLogPanel.fromLabel.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        filterPanel.add(fromLabel, gridBagConstraints);

        fromDatePicker.setFormats(new DateFormat[] {DATE_FORMAT});
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        filterPanel.add(fromDatePicker, gridBagConstraints);

        toLabel.setText(NbBundle.getMessage(ActivityLogPanel.class, "ActivityLogPanel.toLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        filterPanel.add(toLabel, gridBagConstraints);

        toDatePicker.setFormats(new DateFormat[] {DATE_FORMAT});
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        filterPanel.add(toDatePicker, gridBagConstraints);

        infoLabel.setText(NbBundle.getMessage(ActivityLogPanel.class, "ActivityLogPanel.infoLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        filterPanel.add(infoLabel, gridBagConstraints);

        // Giving the info field the date picker's sizes keeps the three row-1 fields the same
        // width.
        infoTextField.setMinimumSize(fromDatePicker.getMinimumSize());
        infoTextField.setPreferredSize(fromDatePicker.getPreferredSize());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        filterPanel.add(infoTextField, gridBagConstraints);

        typeLabel.setText(NbBundle.getMessage(ActivityLogPanel.class, "ActivityLogPanel.typeLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        filterPanel.add(typeLabel, gridBagConstraints);

        typeScrollPane.setViewportView(typeList);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // Only the list scroll panes have weights, so they alone take up extra width and height
        // when the filter panel grows.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        filterPanel.add(typeScrollPane, gridBagConstraints);

        userLabel.setText(NbBundle.getMessage(ActivityLogPanel.class, "ActivityLogPanel.userLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        filterPanel.add(userLabel, gridBagConstraints);

        userScrollPane.setViewportView(userList);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        filterPanel.add(userScrollPane, gridBagConstraints);

        subjectLabel.setText(NbBundle.getMessage(ActivityLogPanel.class, "ActivityLogPanel.subjectLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        filterPanel.add(subjectLabel, gridBagConstraints);

        subjectScrollPane.setViewportView(subjectList);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        filterPanel.add(subjectScrollPane, gridBagConstraints);

        // Rows cannot be selected, so the table is only for viewing.
        logTable.setRowSelectionAllowed(false);
        logScrollPane.setViewportView(logTable);

        // The horizontal layout puts a stretchable gap between the export button and the global
        // filter label, which keeps the filter controls on the right. The filter panel and log
        // pane stretch to the full width.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(clearButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(exportButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 227, Short.MAX_VALUE)
                        .addComponent(globalFilterLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(globalFilterTextField, GroupLayout.PREFERRED_SIZE, 215, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cleanButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(toggleFilterPannelButton))
                    .addComponent(filterPanel, GroupLayout.DEFAULT_SIZE, 625, Short.MAX_VALUE))
                .addContainerGap())
            .addComponent(logScrollPane, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 649, Short.MAX_VALUE)
        );
        // Vertically, the filter panel keeps a fixed preferred height of 221, and only the log
        // scroll pane grows with the window.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(toggleFilterPannelButton, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                        .addComponent(clearButton, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                        .addComponent(globalFilterTextField, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
                        .addComponent(globalFilterLabel)
                        .addComponent(exportButton, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                    .addComponent(cleanButton, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(filterPanel, GroupLayout.PREFERRED_SIZE, 221, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(logScrollPane, GroupLayout.DEFAULT_SIZE, 193, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Clears the whole activity log after the user confirms it in a yes/no dialog.
     */
    private void clearButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_clearButtonActionPerformed
        String message = NbBundle.getMessage(ActivityLogPanel.class, "ClearLogConfirmationQuestion");
        final NotifyDescriptor.Confirmation notifyDescriptor = new NotifyDescriptor.Confirmation(message, NotifyDescriptor.YES_NO_OPTION, NotifyDescriptor.QUESTION_MESSAGE);
        // Any answer other than YES, including closing the dialog, leaves the log and the filters
        // unchanged.
        if (DialogDisplayer.getDefault().notify(notifyDescriptor) == NotifyDescriptor.YES_OPTION) {
            // The filters are reset before the data is cleared, then the clear itself is logged as
            // an "activitylogs.cleanlog" activity.
            cleanFilters();
            ActivityLoggers.getDefaultRetriever().clear();
            ActivityLoggers.getDefaultGuiLogger().logActivity("activitylogs.cleanlog", null, null);
        }
    }//GEN-LAST:event_clearButtonActionPerformed

    private void toggleFilterPannelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_toggleFilterPannelButtonActionPerformed
        toggleFilterPanel();
    }//GEN-LAST:event_toggleFilterPannelButtonActionPerformed

    private void cleanButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cleanButtonActionPerformed
        cleanFilters();
    }//GEN-LAST:event_cleanButtonActionPerformed

    /**
     * Wraps the CSV export action so that it is enabled only when the wrapped action is enabled
     * and the user has the privilege, and so that each export is logged. It is an inner class so
     * it can read the panel's hasUserPrivilege.
     */
    private class ExportAction extends AbstractAction implements PropertyChangeListener {

        private final AbstractAction delegate;

        private ExportAction(AbstractAction delegate) {
            this.delegate = delegate;
            // The name and short description are copied once here; later changes to them on the
            // wrapped action are not copied over.
            putValue(NAME, delegate.getValue(NAME));
            putValue(SHORT_DESCRIPTION, delegate.getValue(SHORT_DESCRIPTION));
            // The enabled state is set once now, and the listener registered next recomputes it
            // each time the wrapped action fires a property change.
            adjustEnabled();
            delegate.addPropertyChangeListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            delegate.actionPerformed(event);
            // The export is logged as an "activitylogs.exportlog" activity after the wrapped
            // action returns.
            ActivityLoggers.getDefaultGuiLogger().logActivity("activitylogs.exportlog", null, null);
        }

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            adjustEnabled();
        }

        private void adjustEnabled() {
            // For example, if the wrapped action is enabled but the user lacks log.management, the
            // button stays disabled.
            this.setEnabled(delegate.isEnabled() && hasUserPrivilege);
        }
    }

    /**
     * Table renderer that formats Date cells with DATE_FORMAT and shows a tooltip only when the
     * cell text is wider than the space its column gives it.
     */
    private static class LogCellRender extends DefaultTableCellRenderer {

        /**
         * Set on every render call, so it holds the width for the cell prepared last. JTable
         * prepares the hovered cell before asking for the tooltip, so getToolTipText compares
         * against that cell's width.
         */
        private int availableWidth;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Usable text width is the column width minus the intercell spacing minus the border's
            // left and right insets; for example, 120 - 1 - (1 + 1) = 117 pixels.
            availableWidth = table.getColumnModel().getColumn(column).getWidth();
            availableWidth -= table.getIntercellSpacing().width;
            Insets borderInsets = getBorder().getBorderInsets(comp);
            availableWidth -= (borderInsets.left + borderInsets.right);
            return comp;
        }

        @Override
        protected void setValue(Object value) {
            // Dates use the shared date-time format; other values, including null, use the default
            // text.
            if (value instanceof Date) {
                setText(DATE_FORMAT.format(value));
            } else {
                super.setValue(value);
            }
        }

        @Override
        public String getToolTipText() {
            // A tooltip appears only for non-empty text wider than the usable width; for example,
            // 150 pixels of text in 117 pixels returns the text, and 80 pixels returns null.
            String ret = getText();
            int width = getFontMetrics(getFont()).stringWidth(ret);
            return (!ret.isEmpty()) && (width > availableWidth) ? ret : null;
        }
    }
    /**
     * Widget fields created and filled by initComponents; the table and filter wiring depend on
     * these being set.
     */
    private JButton cleanButton;
    private JButton clearButton;
    private JButton exportButton;
    private JPanel filterPanel;
    private JXDatePicker fromDatePicker;
    private JLabel fromLabel;
    private JLabel globalFilterLabel;
    private JTextField globalFilterTextField;
    private JLabel infoLabel;
    private JTextField infoTextField;
    private JScrollPane logScrollPane;
    private JTable logTable;
    private JLabel subjectLabel;
    private JList subjectList;
    private JScrollPane subjectScrollPane;
    private JXDatePicker toDatePicker;
    private JLabel toLabel;
    private JButton toggleFilterPannelButton;
    private JLabel typeLabel;
    private JList typeList;
    private JScrollPane typeScrollPane;
    private JLabel userLabel;
    private JList userList;
    private JScrollPane userScrollPane;
    // End of variables declaration//GEN-END:variables
}
