package com.norteto.cms.device.spi;

/**
 * New version of LiveVideoCookie.
 *
 */
public interface LiveVideoCookie2 {

    /**
     * Returns video stream provider for provided channel. It is valid only for
     * valid values. Valid values are values returned from Device's
     * {@link Device#getLiveVideoChannels() } collection.
     * <p>
     * New API. Channel is string instead of int.
     * </p>
     *
     * @param channel
     * @return VideoStreamProvider of valid value or null
     */
    VideoStreamProvider2 getVideoStreamProvider(String channel);
}
