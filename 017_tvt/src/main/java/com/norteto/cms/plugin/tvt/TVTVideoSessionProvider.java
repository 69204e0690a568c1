/*
 * Gives access to the channel and video session byte arrays of a stream.
 */
package com.norteto.cms.plugin.tvt;

public interface TVTVideoSessionProvider {
    byte[] getChannelSession();
    byte[] getVideoSession();
}
