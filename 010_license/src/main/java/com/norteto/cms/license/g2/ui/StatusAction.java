/*
 * Menu action that opens the license status panel, building a new StatusPanel each time it is
 * invoked.
 */
package com.norteto.cms.license.g2.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.openide.util.NbBundle;

public class StatusAction extends AbstractAction {
    
    public StatusAction() {
        super(NbBundle.getMessage(StatusAction.class, "StatusPanel.title"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        StatusPanel panel = new StatusPanel();
        panel.display();
    }
}
