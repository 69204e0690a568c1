package com.norteto.cms.device.spi;

/**
 * Interface that is used to describe video channels in playback session. This
 * is used for already opened session.
 * <p>
 * For every session we can request count of channels. Current device may not
 * support multichannel, so we can only play one channel.
 * <p>
 * Important: if device doesn't support some of channels, this is indicated with
 * MultiChannel flag, else true value means that channel number in device.
 * <p>
 * If device is one channel device, but playback is different (i.e. uses some
 * office software that can interpret some format), then device will describe
 * "file name" for input. Otherwise, channel is just number.
 *
 */
public interface PlaybackVideoCookie {

    /**
     * Gets video stream provider for provided channel. It is valid only for
     * valid values. Valid values are values returned from Device's
     * {@link Device#getLiveVideoChannels() } collection.
     *
     * @param videoChannel
     * @return VideoStreamProvider of valid value or null
     */
    VideoStreamProvider getVideoStreamProvider(int videoChannel);

    /**
     * Get playback control provider for this video. Remmeber that this is same
     * object (static), because multichanell is only multiview of one archive.
     *
     * @return playback controller
     */
    PlaybackControlProvider getPlaybackControlProvider();
}
