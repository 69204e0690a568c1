/*
 * Exposes the notifier provider that delivers a device's live events.
 */
package com.norteto.cms.device.spi;

public interface LiveEventsCookie 
{
    NotifierProvider getNotifierProvider();
}
