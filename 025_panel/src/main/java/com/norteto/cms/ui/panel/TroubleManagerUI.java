/*
 * Shows a modal dialog that lists a trouble manager's troubles in a one-column, read-only table,
 * with clean and close buttons. While the dialog is open, a change listener on the manager
 * refreshes the rows and the clean button's enabled state. The listener is attached before the
 * first update and removed once the dialog returns.
 */
package com.norteto.cms.ui.panel;

import com.google.common.collect.ImmutableList;
import com.norteto.cms.device.api.TroubleManager;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.NbBundle;

public class TroubleManagerUI {

    private final TroubleManager troubleManager;
    private final JTable troubleTable;
    private final JButton cleanButton;

    public TroubleManagerUI(TroubleManager troubleManager) {
        this.troubleManager = Objects.requireNonNull(troubleManager);
        this.troubleTable = new JTable();
        troubleTable.setTableHeader(null);
        // Disabling the table stops rows from being edited or selected. Its single column needs no
        // header.
        troubleTable.setEnabled(false);
        troubleTable.setBackground(Color.ORANGE);
        this.cleanButton = new JButton(NbBundle.getMessage(TroubleManagerUI.class, "TroubleManagerUI.clean"));
    }

    public void show() {
        DialogDescriptor dd = createDialogDescriptor();
        TroubleListener tl = new TroubleListener();
        troubleManager.addChangeListener(tl);
        try {
            update();
            // notify blocks until the modal dialog closes, so the finally clause removes the
            // listener only after the user leaves the dialog or an exception is thrown.
            DialogDisplayer.getDefault().notify(dd);
        } finally {
            troubleManager.removeChangeListener(tl);
        }
    }

    private DialogDescriptor createDialogDescriptor() {
        JScrollPane scrollPane = new JScrollPane(troubleTable);
        JButton closeButton = new JButton(NbBundle.getMessage(TroubleManagerUI.class, "TroubleManagerUI.close"));
        DialogDescriptor dd = new DialogDescriptor(
                scrollPane,
                NbBundle.getMessage(TroubleManagerUI.class, "TroubleManagerUI.title"),
                true,
                new Object[]{cleanButton, closeButton},
                closeButton,
                DialogDescriptor.DEFAULT_ALIGN,
                null,
                new ButtonListener());
        // Only the close button closes the dialog; pressing clean keeps it open so the refreshed
        // list stays in view.
        dd.setClosingOptions(new Object[]{closeButton});
        return dd;
    }

    private void update() {
        // The troubles and the clean flag are read on the calling thread, which may be the
        // manager's notifying thread; only the Swing changes are queued onto the event thread.
        ImmutableList<String> troubles = troubleManager.getTroubles();
        final boolean cleanAllowed = troubleManager.isCleanAllowed();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Each update builds a new model with zero rows and one column and replaces the
                // old one; an empty trouble list gives an empty table.
                DefaultTableModel model = new DefaultTableModel(0, 1);
                for (String trouble : troubles) {
                    model.addRow(new Object[]{trouble});
                }
                troubleTable.setModel(model);
                cleanButton.setEnabled(cleanAllowed);
            }
        });
    }

    private class TroubleListener implements ChangeListener {

        @Override
        public void stateChanged(ChangeEvent ce) {
            update();
        }
    }

    private class ButtonListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent ae) {
            // Only the clean button triggers work here; closing is handled by the closing options.
            if (ae.getSource() == cleanButton) {
                troubleManager.clean();
            }
        }
    }
}
