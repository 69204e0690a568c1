/*
 * Forwards each per-channel videoloss query to the wrapped provider, passing back its result and
 * any IOException.
 */
package com.norteto.cms.device.api;

import com.norteto.cms.device.spi.VideolossTesterProvider;

import java.io.IOException;

public class VideolossTester {
    private final VideolossTesterProvider impl;

    VideolossTester(VideolossTesterProvider impl) {
        this.impl = impl;
    }

    public boolean isVideoloss(int channel) throws IOException {
        return impl.isVideoloss(channel);
    }
}
