/*
 * Maps the SPI output actions onto a bistable output controller: open and close set the matching
 * status, and impulse is refused.
 */
package com.norteto.cms.plugin.dahuaapi;

import com.norteto.cms.device.api.Output;
import com.norteto.cms.device.spi.OutputControlProvider;
import com.norteto.cms.plugin.dahuaapi.api.DahuaApiOutputController;

/**
 * This class implements the OutputControlProvider SPI.
 */
public class DahuaApiOutputControlProvider implements OutputControlProvider {

    private final DahuaApiOutputController controller;

    public DahuaApiOutputControlProvider(DahuaApiOutputController controller) {
        this.controller = controller;
    }

    @Override
    public void doAction(Output.Action action) {
        // DO_IMPULSE throws UnsupportedOperationException; an action not listed here does nothing,
        // and a null action throws NullPointerException from the switch.
        switch (action) {
            case DO_IMPULSE:
                throw new UnsupportedOperationException("Not supported action on a BISTABLE output.");
            case DO_OPEN:
                controller.setOutputStatus(Output.Status.OPEN);
                break;
            case DO_CLOSE:
                controller.setOutputStatus(Output.Status.CLOSED);
        }
    }

}
