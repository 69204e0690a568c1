/*
 * Menu action that opens and focuses the activity log window; it is enabled once, at construction,
 * from ActivityLogTopComponent.hasUserPrivilege.
 */
package com.norteto.cms.ui.activitylog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.openide.util.NbBundle;

public class OpenActivityLogAction extends AbstractAction {

    public OpenActivityLogAction() {
        super(NbBundle.getMessage(OpenActivityLogAction.class, "CTL_ActivityLogAction"));

        putValue("iconBase", "com/norteto/cms/ui/activitylog/icons/log.png");
        putValue("noIconInMenu", true);
        // Sets the inherited field directly because setEnabled below always throws.
        enabled = ActivityLogTopComponent.hasUserPrivilege;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ActivityLogTopComponent win = ActivityLogTopComponent.findInstance();
        win.open();
        win.requestActive();
    }

    @Override
    public void setEnabled(boolean b) {
        throw new UnsupportedOperationException();
    }

}
