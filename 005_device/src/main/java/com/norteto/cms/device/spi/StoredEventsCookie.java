/*
 * Exposes the event storage provider used to query stored events.
 */
package com.norteto.cms.device.spi;

public interface StoredEventsCookie {

    EventStorageProvider getEventStorageProvider();
}
