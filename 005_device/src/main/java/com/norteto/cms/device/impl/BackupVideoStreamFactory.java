/*
 * Builds a stream provider for recorded video of one channel between a start and a stop date,
 * using services found in the parent device's lookup. It prefers BackupVideoCookie2, which returns
 * a VideoStreamProvider2 directly, and falls back to BackupVideoCookie, whose older provider is
 * wrapped in VideoStreamProviderAdapter.
 */
package com.norteto.cms.device.impl;

import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.spi.BackupVideoCookie;
import com.norteto.cms.device.spi.BackupVideoCookie2;
import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.cms.device.spi.VideoStreamProvider2;

import java.util.Date;

public final class BackupVideoStreamFactory implements VideoStreamFactory {

    private final Device device;
    private final int cameraNumber;
    private final Date start;
    private final Date stop;
    
    BackupVideoStreamFactory(Channel channel, Date start, Date stop){
        this.device = channel.getParent();
        this.cameraNumber = channel.getNumber();
        this.start = start;
        this.stop = stop;
    }
    
    @Override
    public VideoStreamProvider2 newVideoStreamProvider() {
        // Returns null instead of throwing when storage is not connected or neither cookie is
        // found, so DelegateStreamFactory can switch to its fallback factory.
        if(device.isStorageConnected()){
            BackupVideoCookie2 c2 = device.getLookup().lookup(BackupVideoCookie2.class);
            if(c2 != null)
                return c2.getVideoStreamProvider(cameraNumber, start, stop);
            BackupVideoCookie c1 = device.getLookup().lookup(BackupVideoCookie.class);
            return c1 != null ? adapter(c1.getVideoStreamProvider(cameraNumber, start, stop)) : null;
        }
        return null;
    }

    private static VideoStreamProvider2 adapter(VideoStreamProvider provider){
        return provider != null ? new VideoStreamProviderAdapter(provider) : null;
    }
}
