/*
 * Exposes the trouble manager provider that lists and clears device troubles.
 */
package com.norteto.cms.device.spi;

public interface TroubleManagerCookie {

    TroubleManagerProvider getTroubleManagerProvider();
}
