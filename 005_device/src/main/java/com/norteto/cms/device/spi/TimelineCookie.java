package com.norteto.cms.device.spi;

/**
 * Cookie that provides storage timeline for particular device. For more
 * information check functional specification regarding active and inactive
 * intervals.
 *
 */
public interface TimelineCookie {

    /**
     * Returns storage timeline provider for the device. Returned provider may
     * support timelines for more than one resource depending on implementation.
     *
     * @return provider
     */
    StorageTimelineProvider getStorageTimelineProvider();
}
