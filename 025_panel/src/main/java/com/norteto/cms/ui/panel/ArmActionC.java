/*
 * Advanced arming action for command 'C', logged as systemstruct.armc; all of its behaviour comes
 * from ArmActionAdvanced.
 */
package com.norteto.cms.ui.panel;

import org.openide.util.NbBundle;

public class ArmActionC extends ArmActionAdvanced {

    private static final long serialVersionUID = 1L;

    public ArmActionC() {
        super(
                NbBundle.getMessage(ArmActionC.class, "CTL_ArmCToggleAction"),
                'C',
                "systemstruct.armc");
    }
}
