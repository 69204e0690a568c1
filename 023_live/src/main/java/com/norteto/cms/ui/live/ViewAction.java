/*
 * Provides the context action that shows the selected item in the multipanel view. A lookup result
 * over Model objects enables the action only for a single Device, a Channel, or a Sensor or Input
 * that has a related channel. When invoked, the action opens and activates the multipanel and
 * imports either the device or a channel. The data flavor passed along tells the two apart.
 */
package com.norteto.cms.ui.live;

import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.Input;
import com.norteto.cms.device.api.Model;
import com.norteto.cms.device.api.NotifierEventSource;
import com.norteto.cms.device.api.Sensor;
import com.norteto.cms.ui.device.nodes.PreferredAction;
import com.norteto.ui.multipanel.MultipanelTopComponent;

import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.NbBundle;
import org.openide.util.Utilities;

@PreferredAction
public final class ViewAction extends AbstractAction implements LookupListener, ContextAwareAction {

    /**
     * These flavors label the object handed to importContent as a Channel or a Device.
     */
    private static final DataFlavor CHANNEL_FLAVOR = new DataFlavor(Channel.class, "Channel");
    private static final DataFlavor DEVICE_FLAVOR = new DataFlavor(Device.class, "Device");
    private final Lookup.Result<Model> lookupResult;
    
    public ViewAction() {
        this(Utilities.actionsGlobalContext());
    }
    
    /**
     * Each instance listens to its own context, and calling resultChanged here sets the initial
     * enabled state.
     */
    private ViewAction(final Lookup context) {
        putValue(Action.NAME, NbBundle.getMessage(ViewAction.class, "LBL_ViewAction"));
        putValue("iconBase", "com/norteto/cms/ui/device/nodes/icons/camera.png");
        this.lookupResult = context.lookupResult(Model.class);
        lookupResult.addLookupListener(this);
        this.resultChanged(null);
    }
    
    @Override
    public Action createContextAwareInstance(final Lookup actionContext) {
        // Context menus get an instance bound to the lookup they pass in instead of the global
        // selection.
        return new ViewAction(actionContext);
    }
    
    @Override
    public void resultChanged(LookupEvent ev) {
        final boolean isOK;
        // No selected model, or more than one, disables the action.
        if (lookupResult.allInstances().size() == 1) {
            final Model o = lookupResult.allInstances().iterator().next();
            isOK = o instanceof Device || o instanceof Channel
                    || (o instanceof Sensor && ((Sensor)o).getRelatedChannel() != null)
                    || (o instanceof Input && ((Input)o).getRelatedChannel() != null);
        } else {
            isOK = false;
        }
        this.setEnabled(isOK);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        // Relies on the action being enabled only when resultChanged found exactly one model, so
        // next() has an element to return.
        final Model o = lookupResult.allInstances().iterator().next();
        final MultipanelTopComponent mtc = MultipanelTopComponent.getDefault();
        mtc.open();
        mtc.requestActive();
        if (o instanceof Device)
            mtc.importContent(DEVICE_FLAVOR, o);
        else if (o instanceof Channel)
            mtc.importContent(CHANNEL_FLAVOR, o);
        else if (o instanceof Sensor || o instanceof Input) {
            // Sensor and Input are both read through NotifierEventSource to reach the related
            // channel, which the enabled check required to be non-null.
            final NotifierEventSource s = (NotifierEventSource)o;
            final Channel ch = s.getRelatedChannel();
            mtc.importContent(CHANNEL_FLAVOR, ch);
        }
    }
}
