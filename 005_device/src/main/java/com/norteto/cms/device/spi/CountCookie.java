/*
 * Gives access to a CountNotifierProvider.
 */
package com.norteto.cms.device.spi;

public interface CountCookie {
    CountNotifierProvider getCountNotifierProvider();
}
