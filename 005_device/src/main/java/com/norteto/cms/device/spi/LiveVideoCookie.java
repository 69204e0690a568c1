package com.norteto.cms.device.spi;

/**
 * Channel is an int here; LiveVideoCookie2 takes the channel as a String.
 */
public interface LiveVideoCookie {

    /**
     * Returns video stream provider for provided channel. It is valid only for
     * valid values. Valid values are values returned from Device's
     * {@link Device#getLiveVideoChannels() } collection.
     *
     * @param channel
     * @return VideoStreamProvider of valid value or null
     */
    VideoStreamProvider getVideoStreamProvider(int channel);
}
