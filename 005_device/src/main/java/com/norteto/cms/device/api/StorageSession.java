package com.norteto.cms.device.api;

import com.norteto.cms.device.impl.VideoStreamFactoryProvider;
import com.norteto.cms.device.spi.PlaybackSessionProvider;

import java.util.List;

/**
 * A playback session over some channels of one device, with its own control.
 */
public final class StorageSession {

    private final List<Channel> channels;
    private final PlaybackSessionProvider provider;
    private PlaybackControl playbackControl;

    StorageSession(List<Channel> channels, PlaybackSessionProvider provider) {
        this.channels = channels;
        this.provider = provider;
    }

    public List<Channel> getChannels() {
        return channels;
    }

    public synchronized PlaybackControl getPlaybackControl() {
        if (playbackControl == null) {
            playbackControl = new PlaybackControl(provider.getPlaybackSessionControlProvider());
        }
        return playbackControl;
    }

    public VideoStream getVideoStream(Channel channel) {
        return new VideoStream(VideoStreamFactoryProvider.getPlaybackSessionFactory(channel, provider));
    }
}
