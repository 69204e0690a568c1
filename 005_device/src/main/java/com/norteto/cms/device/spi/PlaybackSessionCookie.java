package com.norteto.cms.device.spi;

/**
 * Interface that is used to describe single playback session. Multiple sessions
 * can be opened (for devices in general), but if there is limit, then user will
 * close manually one of the sessions.
 *
 */
public interface PlaybackSessionCookie extends PlaybackVideoCookie2 {

    /**
     * Get maximum storage session number.
     *
     * @return maximum storage session number
     */
    int getMaxStorageSessionNumber();

    /**
     * Get playback session controller for opening and closing sessions.
     *
     * @return controller
     */
    PlaybackSessionProvider getPlaybackSessionProvider();
}
