/*
 * Gives access to a CustomCommandProvider.
 */
package com.norteto.cms.device.spi;

public interface CustomCommandCookie {
    CustomCommandProvider getCustomCommandProvider();
}
