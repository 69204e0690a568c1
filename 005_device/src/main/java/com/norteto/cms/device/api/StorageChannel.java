package com.norteto.cms.device.api;

import com.norteto.cms.device.impl.VideoStreamFactoryProvider;

/**
 * Access to the recordings of one channel.
 */
public final class StorageChannel {

    private final Channel channel;

    StorageChannel(Channel channel) {
        this.channel = channel;
    }

    public Channel getChannel() {
        return channel;
    }

    /** A new playback stream of the channel; start it to play. */
    public VideoStream getLiveVideoStream() {
        return new VideoStream(VideoStreamFactoryProvider.getPlaybackFactory(channel));
    }

    /** The playback control of the device, or null. */
    public PlaybackControl getPlaybackControl() {
        return channel.getParent().getPlaybackControl();
    }
}
