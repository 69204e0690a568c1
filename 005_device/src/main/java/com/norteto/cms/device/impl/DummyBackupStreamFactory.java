/*
 * Fallback factory for recorded video that returns a new provider on each call; its start reports
 * end of stream at once, so a player sees an empty recording rather than waiting for data.
 */
package com.norteto.cms.device.impl;

import com.norteto.cms.device.spi.VideoStreamProvider2;
import com.norteto.cms.device.spi.VideoStreamSettings;

public enum DummyBackupStreamFactory implements VideoStreamFactory{
    
    INSTANCE;

    @Override
    public VideoStreamProvider2 newVideoStreamProvider() {
        return new Provider();
    }
    
    private static final class Provider implements VideoStreamProvider2{

        private VideoStreamCallback2 c;
        
        @Override
        public void initialize(VideoStreamCallback2 c) {
            this.c = c;
        }

        @Override
        public void start(VideoStreamSettings st) {
            // initialize must run before start, or c is still null here.
            c.endOfStream();
        }

        @Override
        public void stop() {
        }

        @Override
        public boolean hasToBeRestarted(VideoStreamSettings st) {
            return false;
        }
        
    }
}
