/*
 * A menu action that shows the selected object's property sheet in a dialog. It watches a lookup
 * for PropertySheetCookie instances and is enabled only when exactly one cookie is present and
 * that cookie allows editing. When invoked, it wraps the cookie's provider in a PropertySheetPanel
 * and shows the panel's dialog descriptor.
 */
package com.norteto.cms.ui.core.nodes.property;

import com.norteto.cms.ui.core.nodes.property.spi.PropertySheetCookie;
import com.norteto.cms.ui.core.nodes.property.spi.PropertySheetProvider;

import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.AbstractAction;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.NbBundle;
import org.openide.util.Utilities;

/**
 * Action per finestra di dialogo con sheet delle proprietà
 */
public class PropertySheetAction extends AbstractAction
{
    private final Lookup.Result<? extends PropertySheetCookie> result;

    /**
     * Uses the global selection context, so enablement follows whatever is currently selected.
     */
    public PropertySheetAction()
    {
        //contesto globale della selezione corrente
        this(Utilities.actionsGlobalContext());
    }

    /**
     * Package-private, so a specific lookup can be supplied instead of the global selection.
     */
    PropertySheetAction(Lookup context)
    {
        super(NbBundle.getMessage(PropertySheetAction.class, "PropertySheet_TITLE"));

        result = context.lookupResult(PropertySheetCookie.class);
        // Recomputes enablement on every change in the set of cookies.
        result.addLookupListener((LookupEvent ev) -> 
        {
            updateEnable();
        });

        // Sets the initial state before any lookup change arrives.
        updateEnable();
    }

    @Override
    public void actionPerformed(ActionEvent ev)
    {
        // Takes the first cookie and relies on updateEnable enabling the action only when exactly
        // one is present.
        PropertySheetCookie cookie = result.allInstances().iterator().next();
        PropertySheetProvider sheetProvider = cookie.getPropertySheetProvider();
        PropertySheetPanel pannello = new PropertySheetPanel(sheetProvider);

        DialogDescriptor dd = pannello.createDialogDescriptor();

        DialogDisplayer.getDefault().notify(dd);
    }

    private void updateEnable()
    {
        Collection<? extends PropertySheetCookie> all = result.allInstances();
        // With zero or several cookies the action is disabled. With one, the cookie's canEdit
        // decides.
        if(all.size() == 1)
            this.setEnabled(all.iterator().next().canEdit());
        else
            this.setEnabled(false);
    }
}
