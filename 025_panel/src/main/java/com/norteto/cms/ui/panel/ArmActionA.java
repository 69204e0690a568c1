/*
 * Advanced arming action for command 'A', logged as systemstruct.arma; all behaviour comes from
 * ArmActionAdvanced.
 */
package com.norteto.cms.ui.panel;

import org.openide.util.NbBundle;

public class ArmActionA extends ArmActionAdvanced {

    private static final long serialVersionUID = 1L;

    public ArmActionA() {
        super(NbBundle.getMessage(ArmActionA.class, "CTL_ArmAToggleAction"), 'A', "systemstruct.arma");
    }
}
