package com.norteto.cms.device.spi;

/**
 * Channel numbers must come from the device's live audio channel list; other values may give null.
 */
public interface LiveAudioCookie {

    /**
     * Returns audio stream provider for provided audio channel. It is valid
     * only for valid values. Valid values are values returned from Device's
     * {@link Device#getLiveAudioChannels() } collection.
     *
     * @param audioChannel
     * @return audiostream provider of valid value of null
     */
    AudioStreamProvider getAudioStreamProvider(int audioChannel);
}
