/*
 * Dialog panel that shows a provider's sheet and applies it in the background. The constructor
 * builds the Apply and Close buttons, a progress bar, and a PropertySheet over a leaf node that
 * returns the provider's own Sheet. Apply starts a SwingWorker that calls executeApply off the
 * event thread while both buttons are disabled. On completion the worker stops the bar, shows an
 * error dialog if the apply did not succeed, and re-enables the buttons. Only Close dismisses the
 * dialog.
 */
package com.norteto.cms.ui.core.nodes.property;

import com.norteto.cms.ui.core.nodes.property.spi.PropertySheetProvider;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

import org.openide.DialogDescriptor;
import org.openide.explorer.propertysheet.PropertySheet;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.Sheet;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;

/**
 * Popup di proprietà
 */
public class PropertySheetPanel extends JPanel
{
    /** provider */
    private final PropertySheetProvider provider;
    /** componenti popup */
    private JProgressBar barProperty;
    private JButton btnApply;
    private JButton btnClose;

    public PropertySheetPanel(PropertySheetProvider provider)
    {
        this.provider = provider;
        initComponents();
        initComponentsProperty();
    }

    public DialogDescriptor createDialogDescriptor()
    {
        // Modal dialog whose options are the two buttons, with ActionListenerDialog receiving
        // their presses.
        DialogDescriptor dialogDescriptor = new DialogDescriptor(this, NbBundle.getMessage(PropertySheetPanel.class, "PropertySheet_TITLE"),
                                                                                            true, new Object[]{btnApply, btnClose},
                                                                                            null, DialogDescriptor.DEFAULT_ALIGN, null,
                                                                                            new ActionListenerDialog());
        // Only Close shuts the dialog; Apply leaves it open so the outcome can be seen.
        dialogDescriptor.setClosingOptions(new Object[]{btnClose});

        return dialogDescriptor;
    }

    /**
     * Crea finestra delle proprietà
     */
    private PropertySheet createPropertySheet(Sheet sheet)
    {
        PropertySheet propertySheet;
        propertySheet = new PropertySheet();
        // The sheet is wrapped in a node because PropertySheet displays nodes.
        propertySheet.setNodes(new Node[]
        {
            new SheetNode(sheet)
        });

        return propertySheet;
    }

    /** inizializzazione componenti */
    private void initComponents()
    {
        btnApply = new JButton();
        btnClose = new JButton();
        barProperty = new JProgressBar();

        btnApply.setText(NbBundle.getMessage(PropertySheetPanel.class, "PropertySheetPanel.btnApply.text"));
        btnClose.setText(NbBundle.getMessage(PropertySheetPanel.class, "PropertySheetPanel.btnClose.text"));
        this.setLayout(new BorderLayout());
        this.add(barProperty, BorderLayout.PAGE_END);
    }

    private void initComponentsProperty()
    {
        PropertySheet panel = createPropertySheet(provider.getSheet());

        panel.setDescriptionAreaVisible(false);
        panel.setPopupEnabled(false);
        //setto in maniera personalizzata l'altezza della proprietà
        panel.setPreferredSize(new Dimension(panel.getPreferredSize().width, 240));
        this.add(panel, BorderLayout.CENTER);
    }

    private void setEnabledButton(boolean enabled)
    {
        btnApply.setEnabled(enabled);
        btnClose.setEnabled(enabled);
    }

    /** action listener dei pulsanti del dialogo */
    private class ActionListenerDialog implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Only Apply is handled here; Close is handled by the closing options.
            if(e.getSource().equals(btnApply))
            {
                barProperty.setIndeterminate(true);
                // Both buttons stay disabled while the apply runs, preventing a second apply or
                // closing mid-run.
                setEnabledButton(false);
                new TaskApply().execute();
            }
        }
    }

    private class TaskApply extends SwingWorker<Void, Void>
    {
        /**
         * Starts false, so an exception in executeApply ends up showing the error dialog.
         */
        private boolean done = false;

        @Override
        protected Void doInBackground() throws Exception
        {
            try
            {
                // Runs on the worker thread, keeping device editing and probing off the event
                // thread.
                done = provider.executeApply();
            }
            catch(RuntimeException e)
            {
                // The failure is printed and done stays false.
                Exceptions.printStackTrace(e);
            }

            return null;
        }

        @Override
        public void done()
        {
            // SwingWorker runs done() on the event thread, so touching Swing components here is
            // allowed.
            barProperty.setIndeterminate(false);

            if(!done)
            {
                JOptionPane.showMessageDialog(null,
                                              NbBundle.getMessage(PropertySheetPanel.class,
                                                                  "PropertySheetPanel.ActionListenerDialog.JOptionPane.message"),
                                              NbBundle.getMessage(PropertySheetPanel.class,
                                                                  "PropertySheetPanel.ActionListenerDialog.JOptionPane.title"),
                                              JOptionPane.ERROR_MESSAGE);
            }

            setEnabledButton(true);
        }
    }

    /**
     * Leaf node with no children, used only to expose the sheet.
     */
    private class SheetNode extends AbstractNode
    {
        private final Sheet sheet;

        public SheetNode(Sheet sheet)
        {
            super(Children.LEAF);

            this.sheet = sheet;
        }

        //restituisce lo sheet fornito dal provider
        @Override
        protected Sheet createSheet()
        {
            // Returns the provider's own Sheet instance, so edits land on the same property
            // objects that executeApply reads.
            return sheet;
        }
    }
}
