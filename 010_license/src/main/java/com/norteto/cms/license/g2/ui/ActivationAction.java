/*
 * Menu action that opens the activation dialog, building a fresh ActivationModel on every
 * invocation so the dialog starts from the currently installed license.
 */
package com.norteto.cms.license.g2.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.openide.util.NbBundle;

public class ActivationAction extends AbstractAction {
    
    public ActivationAction() {
        // The title is fixed when the action is built; a throwaway model is used only to ask
        // whether an activation already exists.
        super(NbBundle.getMessage(ActivationAction.class, new ActivationModel().isUpgrade() ? "ActivationPanel.title.upgrade" : "ActivationPanel.title"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final ActivationModel model = new ActivationModel();
        ActivationPanel panel = new ActivationPanel(model);
        panel.display();
    }
}
