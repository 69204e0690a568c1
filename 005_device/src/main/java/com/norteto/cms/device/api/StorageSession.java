package com.norteto.cms.device.api;

import com.norteto.cms.device.spi.PlaybackSessionProvider;

import java.util.List;

/**
 * A playback session over some channels of one device. Nothing in the program uses its members
 * yet, so it only holds what the device hands it.
 */
public final class StorageSession {

    private final List<Channel> channels;
    private final PlaybackSessionProvider provider;

    StorageSession(List<Channel> channels, PlaybackSessionProvider provider) {
        this.channels = channels;
        this.provider = provider;
    }
}
