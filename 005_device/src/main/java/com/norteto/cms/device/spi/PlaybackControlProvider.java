package com.norteto.cms.device.spi;

import java.util.Date;

/**
 * This interface describes archive/playback management.
 *
 * Unlike other providers (like LiveVideo), user doesn't ask provider for
 * "resource" (i.e. video channel) because API is common for all channels and
 * methods.
 *
 */
public interface PlaybackControlProvider {

    /**
     * Initialize provider.
     *
     * @param callback implementation of callback.
     */
    void initialize(PlaybackControlCallback callback);


    /**
     * Play from running paused session or "force" playback to start at current
     * position.
     *
     * @param speed is speed in fps
     */
    void play(double speed);

    /**
     * Pause playback without position change.
     */
    void pause();

    /**
     * Jump to date, position change occurs immediately. This means that when
     * method returns control, date position is already changed (even if
     * playback is paused).
     */
    void jump(Date date);

    /**
     * Returns array of supported speeds (FPS)
     *
     * @return supported speeds
     */
    public double[] getSpeeds();

    /**
     * Callback interface
     *
     */
    public interface PlaybackControlCallback {

        /**
         * Check pause status
         *
         * @return true if paused
         */
        boolean isPaused();

        /**
         * Get date of playback
         *
         * @return playback date
         */
        Date getPlayDate();

        /**
         * Get play speed
         *
         * @return play speed
         */
        double getPlaySpeed();
    }
}
