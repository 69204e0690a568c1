/*
 * Swing panel shown in a modal dialog for activating or upgrading a license. Every edit of the
 * serial field passes through SerialDocumentFilter; the document listener then feeds the dashed
 * text to ActivationModel.setSerial and calls update(), which rewrites the status label and
 * enables the network and save-ID buttons only while the model accepts the serial. Loading a
 * license file or downloading one fills the model's working license and immediately tries to
 * commit it; success closes the dialog, failure shows an error and leaves it open.
 */
package com.norteto.cms.license.g2.ui;

import java.awt.Cursor;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

/**
 * The layout in initComponents sits inside the form editor's GEN-marked blocks; hand-written logic
 * lives outside them.
 */
public class ActivationPanel extends javax.swing.JPanel {
    /**
     * Shared by the listener, the button handlers and update(); the panel never replaces it.
     */
    private final ActivationModel model;
    /**
     * Built once in the constructor and reused by display().
     */
    private final DialogDescriptor dialogDescriptor;
    
    /**
     * Order matters: the listener and filter are attached before setText, so the initial serial is
     * shown with dashes and echoed back to the model.
     */
    public ActivationPanel(final ActivationModel model) {
        this.model = model;
        initComponents();
        
        // The cast relies on the text field's document being an AbstractDocument, which
        // setDocumentFilter needs.
        AbstractDocument serialDocument = (AbstractDocument) txtSerial.getDocument();
        serialDocument.addDocumentListener(new SimpleDocumentAdapter() {
            @Override protected void anyChange() {
                // The text read here includes the dashes added by the filter; setSerial strips
                // them. Because the filter removes and reinserts dashes, one keystroke can fire
                // several events, each recomputing the model's serial from the current text.
                model.setSerial(txtSerial.getText());
                update();
            }
        });
        serialDocument.setDocumentFilter(new SerialDocumentFilter());
        
        dialogDescriptor = createDialogDescriptor();
        
        // Goes through the filter, so a stored 16-character serial shows as four dashed groups.
        txtSerial.setText(model.getSerial());
        // Needed when setText fires no event, e.g. an empty document and an empty serial, so the
        // label and buttons start in step with the model.
        update();
    }
    
    /**
     * The label checks run in priority order: invalid, too low for the required level,
     * downgrading, then valid. The two buttons follow isGuiEnabled() alone; the load button is
     * never disabled here, so a license file can be loaded in any state.
     */
    private void update() {
        if (!model.isSerialValid())                 lblSerialValid.setText   (NbBundle.getMessage(ActivationPanel.class, "ActivationPanel.lblSerialValid.invalid"));
        else if (model.isSerialValidButLevelTooLow())   lblSerialValid.setText   (NbBundle.getMessage(ActivationPanel.class, "ActivationPanel.lblSerialValid.lowlevel"));
        else if (model.isSerialValidButDowngrading())lblSerialValid.setText   (NbBundle.getMessage(ActivationPanel.class, "ActivationPanel.lblSerialValid.downgrade"));
        else                                        lblSerialValid.setText   (NbBundle.getMessage(ActivationPanel.class, "ActivationPanel.lblSerialValid.valid"));
        
        boolean enabled = model.isGuiEnabled();
        btnNetwork.setEnabled(enabled);
        btnSaveId.setEnabled(enabled);
    }
    
    /**
     * The only option is the close button, so the dialog has no OK action; committing happens
     * through the load and network buttons, which close the dialog themselves on success.
     */
    private DialogDescriptor createDialogDescriptor() {
        return new DialogDescriptor(
                this,                   // message
                NbBundle.getMessage(ActivationPanel.class, model.isUpgrade() ? "ActivationPanel.title.upgrade" : "ActivationPanel.title"),   // title
                true,                   // modal
                new Object[] { DialogDescriptor.CLOSED_OPTION }, 
                DialogDescriptor.CLOSED_OPTION,
                DialogDescriptor.DEFAULT_ALIGN, 
                null,                   // HelpCtx
                null);                  // ActionListener
    }
    
    /**
     * The descriptor is modal, so this call returns only after the dialog is closed.
     */
    public void display() {
        DialogDisplayer.getDefault().notify(dialogDescriptor);
    }

    /**
     * Called right after a license was loaded or downloaded into the model's working copy.
     */
    private void tryCommit() {
        boolean commitOk = model.commit();
        if (commitOk) {
            // getAncestorOfClass finds the JDialog hosting the panel; disposing it ends
            // display()'s modal wait.
            JDialog dialog = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, ActivationPanel.this);
            dialog.dispose();
        }
        else {
            // Loading may have changed the model's serial without touching the text field, so the
            // label and buttons are recomputed before the error is shown.
            update();
            DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(NbBundle.getMessage(ActivationPanel.class, "ActivationPanel.alert"), NotifyDescriptor.ERROR_MESSAGE));
        }
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        fileChooser = new javax.swing.JFileChooser();
        lblSerial = new javax.swing.JLabel();
        txtSerial = new javax.swing.JTextField();
        lblSerialValid = new javax.swing.JLabel();
        jSeparator1 = new javax.swing.JSeparator();
        lblNetwork = new javax.swing.JLabel();
        btnNetwork = new javax.swing.JButton();
        jSeparator2 = new javax.swing.JSeparator();
        lblSaveId = new javax.swing.JLabel();
        btnSaveId = new javax.swing.JButton();
        lblLoadLic = new javax.swing.JLabel();
        btnLoadLic = new javax.swing.JButton();

        lblSerial.setText(org.openide.util.NbBundle.getMessage(ActivationPanel.class, "ActivationPanel.lblSerial.text")); // NOI18N

        // Initial text only; update() overwrites it at the end of the constructor.
        lblSerialValid.setText(org.openide.util.NbBundle.getMessage(ActivationPanel.class, "ActivationPanel.lblSerialValid.invalid")); // NOI18N

        lblNetwork.setText(org.openide.util.NbBundle.getMessage(ActivationPanel.class, "ActivationPanel.lblNetwork.text")); // NOI18N

        btnNetwork.setText(org.openide.util.NbBundle.getMessage(ActivationPanel.class, "ActivationPanel.btnNetwork.text")); // NOI18N
        // Each button forwards to its handler method below; action listeners run on the event
        // dispatch thread.
        btnNetwork.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnNetworkActionPerformed(evt);
            }
        });

        lblSaveId.setText(org.openide.util.NbBundle.getMessage(ActivationPanel.class, "ActivationPanel.lblSaveId.text")); // NOI18N

        btnSaveId.setText(org.openide.util.NbBundle.getMessage(ActivationPanel.class, "ActivationPanel.btnSaveId.text")); // NOI18N
        btnSaveId.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSaveIdActionPerformed(evt);
            }
        });

        lblLoadLic.setText(org.openide.util.NbBundle.getMessage(ActivationPanel.class, "ActivationPanel.lblLoadLic.text")); // NOI18N

        btnLoadLic.setText(org.openide.util.NbBundle.getMessage(ActivationPanel.class, "ActivationPanel.btnLoadLic.text")); // NOI18N
        btnLoadLic.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnLoadLicActionPerformed(evt);
            }
        });

        // Vertical order: serial row, status label, separator, network row, separator, save-ID
        // row, load row.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jSeparator2, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
                    .addComponent(jSeparator1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(lblNetwork)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 194, Short.MAX_VALUE)
                        .addComponent(btnNetwork))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(lblSerial)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtSerial, javax.swing.GroupLayout.DEFAULT_SIZE, 270, Short.MAX_VALUE))
                    .addComponent(lblSerialValid)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lblSaveId)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 192, Short.MAX_VALUE)
                        .addComponent(btnSaveId))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(lblLoadLic)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 211, Short.MAX_VALUE)
                        .addComponent(btnLoadLic)))
                .addContainerGap())
        );

        // Gives the three buttons the same width.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {btnLoadLic, btnNetwork, btnSaveId});

        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(txtSerial, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblSerial))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblSerialValid)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnNetwork)
                    .addComponent(lblNetwork))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jSeparator2, javax.swing.GroupLayout.PREFERRED_SIZE, 3, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblSaveId)
                    .addComponent(btnSaveId))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnLoadLic)
                    .addComponent(lblLoadLic))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Suggests the model's default ".id" name; nothing is written unless the user approves the
     * save dialog.
     */
    private void btnSaveIdActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSaveIdActionPerformed
        fileChooser.setSelectedFile(model.getSaveDefault());
        int retVal = fileChooser.showSaveDialog(this);
        if (retVal == JFileChooser.APPROVE_OPTION) {
            model.saveId(fileChooser.getSelectedFile());
        }
    }//GEN-LAST:event_btnSaveIdActionPerformed

    /**
     * Reachable whatever the serial field holds, since update() never disables this button.
     */
    private void btnLoadLicActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnLoadLicActionPerformed
        fileChooser.setSelectedFile(model.getLoadDefault());
        int retVal = fileChooser.showOpenDialog(this);
        if (retVal == JFileChooser.APPROVE_OPTION) {
            model.loadLic(fileChooser.getSelectedFile());
            
            // The field is updated only for a valid loaded serial; setText sends it through the
            // filter and listener, which store the same characters back in the model.
            if (model.isSerialValid())
                txtSerial.setText(model.getSerial());
            // Commits straight after loading; commit() still checks isGuiEnabled() and the
            // signature, so an unacceptable file only produces the error message.
            tryCommit();
        }
    }//GEN-LAST:event_btnLoadLicActionPerformed

    /**
     * Reachable only while isGuiEnabled() holds, since update() disables the button otherwise.
     */
    private void btnNetworkActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnNetworkActionPerformed
        // The download runs on the event dispatch thread, so the dialog does not repaint until it
        // finishes; the wait cursor on the root pane covers the whole dialog meanwhile.
        getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        model.downloadLic();
        getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        // Runs whether or not the download succeeded; commit() decides from the working copy as it
        // stands.
        tryCommit();
    }//GEN-LAST:event_btnNetworkActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnLoadLic;
    /**
     * Enabled and disabled by update() from isGuiEnabled().
     */
    private javax.swing.JButton btnNetwork;
    /**
     * Enabled and disabled by update() from isGuiEnabled().
     */
    private javax.swing.JButton btnSaveId;
    /**
     * One chooser instance serves both the save and the load buttons.
     */
    private javax.swing.JFileChooser fileChooser;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JLabel lblLoadLic;
    private javax.swing.JLabel lblNetwork;
    private javax.swing.JLabel lblSaveId;
    private javax.swing.JLabel lblSerial;
    /**
     * Text chosen by update() from the model's checks.
     */
    private javax.swing.JLabel lblSerialValid;
    /**
     * Its document carries SerialDocumentFilter and the listener added in the constructor.
     */
    private javax.swing.JTextField txtSerial;
    // End of variables declaration//GEN-END:variables
}
