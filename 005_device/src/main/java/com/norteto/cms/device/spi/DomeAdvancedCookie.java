/*
 * Narrows DomeCookie so the provider returned for each channel is the advanced type.
 */
package com.norteto.cms.device.spi;

public interface DomeAdvancedCookie extends DomeCookie {
    DomeAdvancedControlProvider getDomeControlProvider(int channel);
}
