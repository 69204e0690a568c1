/*
 * No-op fallback factory: every call returns the same stateless provider, whose methods do nothing
 * and which never asks to be restarted, so a view gets no data rather than a null provider.
 */
package com.norteto.cms.device.impl;

import com.norteto.cms.device.spi.VideoStreamProvider2;
import com.norteto.cms.device.spi.VideoStreamSettings;

public enum DummyVideoStreamFactory implements VideoStreamFactory{

    INSTANCE;
    
    @Override
    public VideoStreamProvider2 newVideoStreamProvider() {
        return Provider.INSTANCE;
    }
    
    private enum Provider implements VideoStreamProvider2 {

        INSTANCE;

        @Override
        public void initialize(VideoStreamCallback2 c) {}

        @Override
        public void start(VideoStreamSettings st) {}

        @Override
        public void stop() {}

        @Override
        public boolean hasToBeRestarted(VideoStreamSettings st) {
            return false;
        }
    }
}
