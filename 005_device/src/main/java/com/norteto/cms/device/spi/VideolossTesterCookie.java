/*
 * Exposes the provider that checks channels for video loss.
 */
package com.norteto.cms.device.spi;

public interface VideolossTesterCookie {

    VideolossTesterProvider getVideolossTesterProvider();
}
