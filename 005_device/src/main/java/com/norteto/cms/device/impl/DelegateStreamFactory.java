/*
 * Chains two factories: the delegate is asked first, and only when it returns null is the fallback
 * factory asked, whose result is returned as is.
 */
package com.norteto.cms.device.impl;

import com.norteto.cms.device.spi.VideoStreamProvider2;

public class DelegateStreamFactory implements VideoStreamFactory{

    private final VideoStreamFactory delegate;
    private final VideoStreamFactory onDefaultFactory;
    
    public DelegateStreamFactory(VideoStreamFactory delegate, VideoStreamFactory onDefaultFactory) {
        this.delegate = delegate;
        this.onDefaultFactory = onDefaultFactory;
    }

    @Override
    public VideoStreamProvider2 newVideoStreamProvider() {
        VideoStreamProvider2 provider = delegate.newVideoStreamProvider();
        if(provider != null)
            return provider;
        else
            return onDefaultFactory.newVideoStreamProvider();
    }
    
}
