/*
 * Builds a playback stream provider for one channel's camera number, asking the device lookup for
 * PlaybackVideoCookie only while storage is connected. The cookie's older provider is wrapped in
 * VideoStreamProviderAdapter, and null is returned when storage is disconnected, the cookie is
 * absent or it yields no provider.
 */
package com.norteto.cms.device.impl;

import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.spi.PlaybackVideoCookie;
import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.cms.device.spi.VideoStreamProvider2;

public final class PlaybackVideoStreamFactory implements VideoStreamFactory{

    private final Device device;
    private final int cameraNumber;
    
    PlaybackVideoStreamFactory(Channel channel){
        this.device = channel.getParent();
        this.cameraNumber = channel.getNumber();
    }
    
    @Override
    public VideoStreamProvider2 newVideoStreamProvider() {
        if(device.isStorageConnected()){
            PlaybackVideoCookie c = device.getLookup().lookup(PlaybackVideoCookie.class);
            return c != null ? adapter(c.getVideoStreamProvider(cameraNumber)) : null;
        }
        return null;
    }

    private static VideoStreamProvider2 adapter(VideoStreamProvider provider){
        return provider != null ? new VideoStreamProviderAdapter(provider) : null;
    }
}
