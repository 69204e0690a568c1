/*
 * Advanced arming action for command 'B', logged as systemstruct.armb; all of its behaviour comes
 * from ArmActionAdvanced.
 */
package com.norteto.cms.ui.panel;

import org.openide.util.NbBundle;

public class ArmActionB extends ArmActionAdvanced {

    private static final long serialVersionUID = 1L;

    public ArmActionB() {
        super(
                NbBundle.getMessage(ArmActionB.class, "CTL_ArmBToggleAction"),
                'B',
                "systemstruct.armb");
    }
}
