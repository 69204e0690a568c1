/*
 * Makes an older VideoStreamProvider usable as a VideoStreamProvider2. It wraps the callback on
 * initialize, pushes the requested resolution before each start, and passes stop straight through.
 */
package com.norteto.cms.device.impl;

import com.norteto.cms.device.spi.ExVideoStreamProvider;
import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.cms.device.spi.VideoStreamProvider2;
import com.norteto.cms.device.spi.VideoStreamSettings;

public class VideoStreamProviderAdapter implements VideoStreamProvider2 {
    private final VideoStreamProvider original;

    public VideoStreamProviderAdapter(VideoStreamProvider original) {
        this.original = original;
    }

    @Override
    public void initialize(VideoStreamCallback2 callback) {
        original.initialize(new VideoStreamCallbackAdapter(callback, original));
    }

    @Override
    public void start(VideoStreamSettings settings) {

        // Only an ExVideoStreamProvider receives the high-quality flag; a plain provider gets
        // width and height alone.
        if (original instanceof ExVideoStreamProvider) {
            ((ExVideoStreamProvider) original).setPreferredResolution(settings.getWidth(), settings.getHeight(), settings.isHighQuality());
        } else {
            original.setPreferredResolution(settings.getWidth(), settings.getHeight());
        }
        original.start();
    }

    @Override
    public void stop() {
        original.stop();
    }

    @Override
    public boolean hasToBeRestarted(VideoStreamSettings settings) {
        // Returns false and passes the new settings on to nothing.
        return false;
    }
}
