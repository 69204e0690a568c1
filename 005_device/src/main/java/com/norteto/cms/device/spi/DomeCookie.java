/*
 * Returns a DomeControlProvider for the given channel.
 */
package com.norteto.cms.device.spi;

public interface DomeCookie {
    DomeControlProvider getDomeControlProvider(int channel);
}
