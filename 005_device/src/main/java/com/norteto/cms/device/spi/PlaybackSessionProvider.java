package com.norteto.cms.device.spi;

/**
 * This interface describes ONLY open/close of sessions. For "play" we use
 * PlaybackVideoCookie with one of live video sessions or return
 * PlaybackSessionCookie for each of provided sessions.
 *
 */
public interface PlaybackSessionProvider {

    /**
     * Get for playback control.
     *
     * @return playback control provider
     */
    PlaybackControlProvider getPlaybackSessionControlProvider();

    /**
     * Get stream provider for already started session. Note that this provider
     * is actually same provider that is asked in PlaybackVideoCookie and used
     * as presentation of live video.
     *
     * @param videoChannel is first parameter of provider.
     * @return video stream provider
     */
    VideoStreamProvider getPlaybackSessionStreamProvider(int videoChannel);
}
