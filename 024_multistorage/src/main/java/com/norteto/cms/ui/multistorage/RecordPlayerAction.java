/*
 * Menu action that opens and focuses the record player window, but only when the bundle flag
 * enableTimelineUI, read on each click, parses as true; otherwise the click does nothing.
 */
package com.norteto.cms.ui.multistorage;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

public class RecordPlayerAction extends AbstractAction{

    public RecordPlayerAction() {
        super (NbBundle.getMessage(RecordPlayerAction.class, "LBL_RECORDPLAYERTOPCOMPONENT"));
    }
    
    @Override
    public void actionPerformed(ActionEvent ae) {
        if(!Boolean.parseBoolean(NbBundle.getMessage(RecordFilterPanel.class, "enableTimelineUI"))){
            return;
        }
        TopComponent tc = RecordPlayerTopComponent.findInstance();
        tc.open();
        tc.requestActive();

    }
    
}
