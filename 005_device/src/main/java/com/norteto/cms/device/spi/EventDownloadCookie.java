/*
 * Gives access to an EventDownloadProvider.
 */
package com.norteto.cms.device.spi;

public interface EventDownloadCookie {
    EventDownloadProvider getEventDownloadProvider();
}
