package com.norteto.cms.plugin.tvt.protocol.uptodate;

/**
 * Channel ids (decimal strings, in channel index order) reported by a newer device's description.
 */
public class DiscoveryData {

    private volatile String[] channelsId = new String[0];

    public String[] getChannelsId() {
        return channelsId;
    }

    public void setChannelsId(String[] channelsId) {
        this.channelsId = channelsId;
    }
}
