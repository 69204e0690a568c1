/*
 * Advanced arming action for command 'D', logged as systemstruct.armd; all of its behaviour comes
 * from ArmActionAdvanced.
 */
package com.norteto.cms.ui.panel;

import org.openide.util.NbBundle;

public class ArmActionD extends ArmActionAdvanced {

    private static final long serialVersionUID = 1L;

    public ArmActionD() {
        super(
                NbBundle.getMessage(ArmActionD.class, "CTL_ArmDToggleAction"),
                'D',
                "systemstruct.armd");
    }
}
