/*
 * Single-method source of a new VideoStreamProvider2 per call; the implementations here may return
 * null.
 */
package com.norteto.cms.device.impl;

import com.norteto.cms.device.spi.VideoStreamProvider2;

public interface VideoStreamFactory {
    public VideoStreamProvider2 newVideoStreamProvider();
}
