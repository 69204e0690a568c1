/*
 * Obtains a stream for one channel's camera number from the playback session provider given at
 * construction, only while the parent device is connected, and wraps it in
 * VideoStreamProviderAdapter. Null is returned when the device is disconnected or the session
 * offers no provider for that camera; unlike the other factories, no lookup service is used.
 */
package com.norteto.cms.device.impl;

import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.spi.PlaybackSessionProvider;
import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.cms.device.spi.VideoStreamProvider2;

public final class PlaybackSessionVideoStreamFactory implements VideoStreamFactory {

    private final Device device;
    private final int cameraNumber;
    private final PlaybackSessionProvider sessionProvider;
    
    PlaybackSessionVideoStreamFactory(Channel channel, PlaybackSessionProvider sessionProvider){
        this.device = channel.getParent();
        this.cameraNumber = channel.getNumber();
        this.sessionProvider = sessionProvider;
    }
    
    @Override
    public VideoStreamProvider2 newVideoStreamProvider() {
        return device.isConnected() ? adapter(sessionProvider.getPlaybackSessionStreamProvider(cameraNumber)) : null;
    }

    private static VideoStreamProvider2 adapter(VideoStreamProvider provider){
        return provider != null ? new VideoStreamProviderAdapter(provider) : null;
    }
}
