package com.norteto.cms.device.spi;

import java.nio.ByteBuffer;
import java.util.Date;

/**
 * New video interface.
 *
 */
public interface VideoStreamProvider2 {

    /**
     * Callback used for video stream notification.Video stream handler should
     * implement this callback and pass it to video stream provider.
     */
    public interface VideoStreamCallback2 {

        /**
         * Video stream data
         *
         * @param buffer stream data
         * @param time if exist then capture date of video; otherwise null
         */
        void dataReceived(ByteBuffer buffer, String onvifType, Date time);

        /**
         * Video loss stream has received
         *
         * @param time if exist then capture date of video; otherwise null
         */
        void videolossReceived(Date time);

        /**
         * Encrypted video stream data received
         *
         * @param buffer stream data
         * @param time if exist then capture date of video; otherwise null
         */
        void encryptedVideoReceived(ByteBuffer buffer, String onvifType, Date time);

        /**
         * Stream is at end.
         */
        void endOfStream();

        /**
         * In case of multi-port upload, client and server cannot easily
         * restart; this can be signal from device that is handling that, to run 
         * clean-up protocol for sockets.
         */
        void streamRestart();
    }
    /**
     * MJPEG video
     */
    public static final String MJPEG = "mjpeg";
    /**
     * MPEG4 video
     */
    public static final String MPEG4 = "mpeg4";
    /**
     * H264 video
     */
    public static final String H264 = "h264";
    /**
     * HEVC(H265) video
     */
    public static final String HEVC = "hevc";

    /**
     * Initialize video stream provider
     *
     * @param callback video stream callback
     */
    void initialize(VideoStreamCallback2 callback);

    /**
     * Starts streaming.
     *
     * @param settings
     */
    void start(VideoStreamSettings settings);

    /**
     * Stops streaming.
     */
    void stop();

    /**
     * Flag to decide if plugin should be given again to play, just different
     * resolution.
     *
     * @param confirm
     * @return true to send Stop() and Start() again
     */
    boolean hasToBeRestarted(VideoStreamSettings confirm);
}
