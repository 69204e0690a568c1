/*
 * Keeps a toggle action in step with whether the record-filter window is open. When toggled on, it
 * activates and clears the multipanel, requests selection of the first device, and opens that
 * window. The state starts on, and the action stays disabled until a deferred Swing task finds the
 * window and listens to the window registry for it opening and closing.
 */
package com.norteto.cms.ui.multistorage;

import com.norteto.cms.core.utils.Messenger;
import com.norteto.ui.multipanel.MultipanelTopComponent;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.BooleanStateAction;
import org.openide.windows.TopComponent;

@NbBundle.Messages("CTL_RecordFilterAction=Ricerca registrazioni")
public class RecordFilterToggleAction extends BooleanStateAction {

    @Override
    public String getName() {
        return NbBundle.getMessage(getClass(), "CTL_RecordFilterAction");
    }

    @Override
    protected String iconResource() {
        return ("com/norteto/cms/ui/multistorage/icons/recording.png");
    }

    private TopComponent tc;

    @Override
    protected void initialize() {
        super.initialize();
        setBooleanState(true);
        setEnabled(false);
        // Deferred to the event thread, so tc stays null until this runs; the action is kept
        // disabled until then, which keeps actionPerformed and its use of tc from running early.
        SwingUtilities.invokeLater(() -> {
            tc = RecordFilterTopComponent.findInstance();
            TopComponent.getRegistry().addPropertyChangeListener((evt) -> {
                if (tc == evt.getNewValue()) {
                    if ("tcOpened".equals(evt.getPropertyName())) {
                        setBooleanState(true);
                    } else if ("tcClosed".equals(evt.getPropertyName())) {
                        setBooleanState(false);
                    }
                }
            });
            setEnabled(true);
            setBooleanState(tc.isOpened());
        });

    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        super.actionPerformed(evt);
        assert SwingUtilities.isEventDispatchThread();
        assert isEnabled();

        // super.actionPerformed has already flipped the state, so true means the user switched it
        // on. A click that turns it off is undone at once, so the toggle goes off through the
        // registry's tcClosed event instead.
        if (getBooleanState()) {
            final MultipanelTopComponent mtc = MultipanelTopComponent.getDefault();
            mtc.requestActive();
            mtc.clear();
            Messenger.getInstance().sendMessage("select-first-device", null);
            tc.open();
            tc.requestActive();
        } else {
            setBooleanState(true);
        }
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

}
