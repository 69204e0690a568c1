/*
 * Toolbar toggle that is true (live) while the record filter window is closed and false while it
 * is open. It follows that window through the TopComponent registry's open and close events.
 */
package com.norteto.cms.ui.multistorage;

import com.norteto.cms.core.utils.Messenger;
import com.norteto.ui.multipanel.MultipanelTopComponent;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.BooleanStateAction;
import org.openide.windows.TopComponent;

public class LiveToggleAction extends BooleanStateAction {

    private TopComponent tc;

    @Override
    public String getName() {
        return NbBundle.getMessage(this.getClass(), "CTL_LiveAction");
    }

    @Override
    protected String iconResource() {
        return "com/norteto/cms/ui/multistorage/icons/Live.png";
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Starts out live and disabled until the filter window has been looked up on the Swing
        // event thread.
        setBooleanState(true);
        setEnabled(false);
        SwingUtilities.invokeLater(() -> {
            tc = RecordFilterTopComponent.findInstance();

            PropertyChangeListener registryListener = (PropertyChangeEvent evt) -> {
                // Events about other windows are ignored. Opening the filter window leaves live
                // mode, and closing it returns to live mode.
                if (tc != evt.getNewValue())
                    return;
                if ("tcOpened".equals(evt.getPropertyName())) {
                    setBooleanState(false);
                } else if ("tcClosed".equals(evt.getPropertyName())) {
                    setBooleanState(true);
                }
            };

            TopComponent.getRegistry().addPropertyChangeListener(registryListener);
            setEnabled(true);
            // Matches the window's current state, since it may already have opened before the
            // listener was added.
            setBooleanState(!tc.isOpened());
        });
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        super.actionPerformed(ev);
        assert SwingUtilities.isEventDispatchThread();
        assert isEnabled();
        // super.actionPerformed has already flipped the state. False here means the action was
        // live, so the state is restored, because live mode ends only when the window opens. True
        // means the filter was open, so the panels are cleared, the first device is selected and
        // the filter window is closed.
        if (!getBooleanState()) {
            setBooleanState(true);
        } else {
            MultipanelTopComponent mtc = MultipanelTopComponent.getDefault();
            mtc.requestActive();
            mtc.clear();
            Messenger.getInstance().sendMessage("select-first-device", null);
            tc.close();
        }
    }
}
