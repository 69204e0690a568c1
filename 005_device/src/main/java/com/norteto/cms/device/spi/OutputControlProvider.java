package com.norteto.cms.device.spi;

import com.norteto.cms.device.api.Output;

/**
 * Acts on the output it was looked up for through OutputControlCookie.
 */
public interface OutputControlProvider {

    /**
     * Executes an action for a given output
     *
     * @param action action
     */
    void doAction(Output.Action action);
}
