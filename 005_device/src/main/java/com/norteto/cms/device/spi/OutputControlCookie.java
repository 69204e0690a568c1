/*
 * Looks up an output control provider by its output number string.
 */
package com.norteto.cms.device.spi;

public interface OutputControlCookie {

    OutputControlProvider getOutputControlProvider(String outputNumber);
}
