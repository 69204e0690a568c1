package com.norteto.cms.device.spi;

import java.awt.image.BufferedImage;
import java.util.Date;

/**
 * Provider that provides access to the video stream
 * and provides methods for video stream decoding.
 * <p>
 * User of this provider must initiate provider before
 * any other operation with {@link #initialize(VideoStreamCallback) }
 * operation.
 * <p>
 * After that operation is finished, client should receive
 * video stream by using information returned from
 * {@link #getCodecName() } method.
 * <p>
 * For starting the video stream receive, user of the provider should
 * call start operation.For finishing of the stream, user of the provider should
 * call {@link #stop() } operation.By this way provider will start
 * and stop the stream on demand and will not waste system resources and network
 * traffic when data is not needed. 
 */
public interface VideoStreamProvider {

    /**
     * Callback used for video stream notification.Video stream handler
     * should implement this callback and pass it to video stream provider.
     */
    public interface VideoStreamCallback {

        /**
         * Video stream data
         *
         * @param buffer stream data
         * @param time if exist then capture date of video; otherwise null
         */
        void dataReceived(byte[] buffer, Date time);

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
        void encryptedVideoReceived(byte[] buffer, Date time);

        /**
         * Stream is at end
         */
        void endOfStream();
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
    void initialize(VideoStreamCallback callback);
    
    /**
     * Return codec identifier this provider provide
     *
     * @return codec identifier
     */
    String getCodecName();

    /**
     * Set preferred frame size
     *
     * @param width maximum allowed width to set
     * @param height maximum allowed height to set 
     */
    void setPreferredResolution(int width, int height);

    /**
     * Starts streaming.
     */
    void start();

    /**
     * Stops streaming.
     */
    void stop();

    /**
     * Decode buffer and set result to dst
     *
     * @param data
     * @param dst desired output image
     * @return true if image is present false otherwise
     */
    boolean decode(byte[] data, BufferedImage dst);
}
