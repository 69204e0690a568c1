/*
 * Holds the results of discovery: the channel count and a per-channel flag for a secondary stream.
 */
package com.norteto.cms.plugin.dvrdahua.protocol;

public class DiscoveryData {
    private final int size;
    private final boolean[] secondaryStreams;

    public DiscoveryData(final int size, final boolean[] secondaryStreams) {
        this.size = size;
        this.secondaryStreams = secondaryStreams;
    }

    public boolean hasSecondaryStream(int channel) {
        // Any channel at or beyond size gives false; a negative channel throws
        // ArrayIndexOutOfBoundsException.
        return channel < size ? secondaryStreams[channel] : false;
    }

    public int getSize() {
        return size;
    }
}
