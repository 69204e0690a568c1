/*
 * Opens the trouble dialog for the single selected panel by building a TroubleManagerUI around
 * that panel's trouble manager.
 */
package com.norteto.cms.ui.panel;

import com.norteto.cms.device.api.Panel;
import com.norteto.cms.device.api.TroubleManager;
import com.norteto.cms.ui.core.actions.SynchronousLookupAction;

import javax.swing.Action;

import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.Utilities;

public class TroubleManagerAction extends SynchronousLookupAction<Panel> {

    private static final long serialVersionUID = 1L;

    public TroubleManagerAction() {
        this(Utilities.actionsGlobalContext());
    }

    public TroubleManagerAction(Lookup lookup) {
        super(lookup, Panel.class, NbBundle.getMessage(TroubleManagerAction.class, "CTL_TroubleManagerAction"));
    }

    @Override
    public Action createContextAwareInstance(Lookup lookup) {
        return new TroubleManagerAction(lookup);
    }

    @Override
    public void synchronousActionPerformed() {
        TroubleManager troubleManager = getSelected().getTroubleManager();
        // The manager is fetched again here, separately from hasTroubleManager in
        // selectionChanged, so a null result simply opens nothing.
        if (troubleManager != null) {
            new TroubleManagerUI(troubleManager).show();
        }
    }

    @Override
    public void selectionChanged() {
        // Enabled only for exactly one selected panel that is connected and reports
        // hasTroubleManager; the size check comes first.
        setEnabled((getSelectionSize() == 1) && getSelected().isConnected() && getSelected().hasTroubleManager());
    }
}
