/*
 * Maps platform output actions onto the HTTP output controller: open and close set the matching
 * status, and an impulse is rejected because outputs are registered as bistable.
 */
package com.norteto.cms.plugin.dvrdahua;

import com.norteto.cms.device.api.Output;
import com.norteto.cms.device.spi.OutputControlProvider;
import com.norteto.cms.plugin.dvrdahua.net.DahuaOutputController;

public class DahuaOutputControlProvider implements OutputControlProvider {

    private final DahuaOutputController controller;
    
    public DahuaOutputControlProvider(DahuaOutputController controller) {
        this.controller = controller;
    }
    @Override
    public void doAction(Output.Action action) {
        switch (action) {
            case DO_OPEN:
                controller.setOutputStatus(Output.Status.OPEN);
                break;
            case DO_CLOSE:
                controller.setOutputStatus(Output.Status.CLOSED);
                break;
            // Actions without a case here do nothing.
            case DO_IMPULSE:
                throw new UnsupportedOperationException("Not supported action on a BISTABLE output.");
        }
    }
    
}
