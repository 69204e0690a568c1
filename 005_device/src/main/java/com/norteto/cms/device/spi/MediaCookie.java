/*
 * Hands out the media provider that fetches event media as streams.
 */
package com.norteto.cms.device.spi;

public interface MediaCookie {

    MediaProvider getMediaProvider();
}
