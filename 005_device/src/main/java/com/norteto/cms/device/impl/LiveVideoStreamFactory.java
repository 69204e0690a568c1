/*
 * Builds a live stream provider for one channel of a connected device, preferring
 * LiveVideoCookie2, which takes the channel id, and otherwise LiveVideoCookie, which takes the
 * camera number and whose provider is wrapped in VideoStreamProviderAdapter. Null is returned when
 * the device is disconnected or offers neither service.
 */
package com.norteto.cms.device.impl;

import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.spi.LiveVideoCookie;
import com.norteto.cms.device.spi.LiveVideoCookie2;
import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.cms.device.spi.VideoStreamProvider2;

public final class LiveVideoStreamFactory implements VideoStreamFactory {

    private final Device device;
    private final String channelId;

    LiveVideoStreamFactory(Channel channel) {
        this.device = channel.getParent();
        this.channelId = channel.getId();
    }

    @Override
    public VideoStreamProvider2 newVideoStreamProvider() {
        if (device.isConnected()) {
            LiveVideoCookie2 c2 = device.getLookup().lookup(LiveVideoCookie2.class);
            if(c2 != null)
                return c2.getVideoStreamProvider(channelId);
            LiveVideoCookie c1 = device.getLookup().lookup(LiveVideoCookie.class);
            // The camera number is read at call time by looking the channel up by id, not stored
            // at construction as in the other factories.
            int cameraNumber = device.getChannel(channelId).getNumber();
            return c1 != null ? adapter(c1.getVideoStreamProvider(cameraNumber)) : null;
        }
        return null;
    }

    private static VideoStreamProvider2 adapter(VideoStreamProvider provider){
        return provider != null ? new VideoStreamProviderAdapter(provider) : null;
    }
}
