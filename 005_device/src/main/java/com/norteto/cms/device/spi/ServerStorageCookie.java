package com.norteto.cms.device.spi;

/**
 * Cookie that is extension to storage cookie that is accepted by server (not device).
 * Main interfaces is AudioPlaybackCookie, VideoPlaybackCookie and TimelineCookie.
 * By implementing ServerStorageCookie in device, one can tell that this is usable
 * for server itself. This may be used for example for direct storage feed (FTP) or 
 * remote USB storage.
 *
 * Currently, this cookie is used not in functional way (i.e. differently) than other cookies.
 */
public interface ServerStorageCookie {
    
}
