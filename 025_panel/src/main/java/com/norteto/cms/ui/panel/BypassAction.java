/*
 * Toggles bypass of the input selected in a lookup. Its selected state mirrors whether the input
 * is BYPASSED, and the bypass request goes to the input's parent.
 */
package com.norteto.cms.ui.panel;

import com.norteto.acl.api.UserUtils;
import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.device.api.Input;
import com.norteto.cms.ui.device.nodes.ToggleAction;

import java.awt.event.ActionEvent;

import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.Utilities;

public class BypassAction extends ToggleAction<Input> {

    private static final long serialVersionUID = 1L;

    public BypassAction() {
        this(Utilities.actionsGlobalContext());
    }

    public BypassAction(Lookup lookup) {
        super(lookup, Input.class, NbBundle.getMessage(BypassAction.class, "CTL_BypassToggleAction"));
    }

    @Override
    protected boolean mustBeEnabled() {
        // Enabled when an input is selected, its parent is connected and the user holds
        // panel.bypass; whether the input is already bypassed does not affect enabling.
        return (getSelectedSource() != null) &&
                getSelectedSource().getParent().isConnected() &&
                UserUtils.hasUserPrivileges(new String[]{"panel.bypass"});
    }

    @Override
    protected boolean mustBeSelected() {
        Input input = getSelectedSource();
        return (input != null) && input.getStatus().equals(Input.Status.BYPASSED);
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        Input input = getSelectedSource();
        if (input != null) {
            // Sends the inverse of isSelected() as the bypass flag, so true is sent as false and
            // false as true, then logs the input.
            input.getParent().bypassInput(input.getId(), !isSelected());
            ActivityLoggers.getDefaultGuiLogger().logActivity("systemstruct.bypassinput", input, null);
        }
    }
}
