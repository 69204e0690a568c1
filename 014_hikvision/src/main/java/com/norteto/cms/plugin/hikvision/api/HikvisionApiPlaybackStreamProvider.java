/*
 * Streams one channel's recorded video from a device over RTSP, starting at the simulated time of
 * the shared playback control. Starting builds a track URL that covers one hour from that time and
 * wraps a new RTSP stream provider. It then re-registers this object with the playback control so
 * that a later jump can restart it. Incoming frames reach the caller's callback stamped with the
 * simulated time, and are dropped while playback is paused. The end of the stream stops this
 * provider and unregisters it.
 */
package com.norteto.cms.plugin.hikvision.api;

import com.norteto.cms.device.spi.ConnectionListener;
import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.cms.plugin.hikvision.HikvisionDeviceProvider;
import com.norteto.cms.plugin.rtsp.common.RtspStreamProvider;

import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HikvisionApiPlaybackStreamProvider implements VideoStreamProvider {

    private final int VIDEO_LENGTH = 3600; // video duration of playback video piece in seconds
    private final String address, username, password, channelId;
    private final HikvisionApiPlaybackControlProvider playbackControl;
    private final ConnectionListener listener;
    private final HikvisionDeviceProvider deviceProvider;
    private String url;
    private Date startDate;
    private RtspStreamProvider provider;
    private VideoStreamProvider.VideoStreamCallback callback;
    private int width;

    public HikvisionApiPlaybackStreamProvider(String address,
            String username,
            String password,
            String channelId,
            HikvisionApiPlaybackControlProvider playbackControl,
            ConnectionListener listener,
            HikvisionDeviceProvider deviceProvider) {
        this.address = address;
        this.username = username;
        this.password = password;
        this.channelId = channelId;
        this.playbackControl = playbackControl;
        this.deviceProvider = deviceProvider;
        this.listener = listener;
        this.startDate = null;
    }

    @Override
    public void initialize(VideoStreamProvider.VideoStreamCallback callback) {
        this.callback = callback;
    }

    @Override
    public void start() {
        if (playbackControl.getListenerCount() > 0) {
        }
        // Each start opens a fresh RTSP session from the current simulated time; doJump calls
        // stopStream first, so the old session is closed before provider is replaced.
        startDate = playbackControl.getSimulatedTS();
        url = makeUrl(channelId, startDate);
        provider = new RtspStreamProvider(url, username, password, listener, this.deviceProvider.getHttpPort(), deviceProvider.getSuccessfulRtspMethodHolder());
        provider.initialize(new ProviderCallback(callback, provider));
        provider.start();
        // Removing before adding keeps the registration across restarts, since addListener skips
        // channel ids that are already present.
        playbackControl.removeListener(channelId, this);
        playbackControl.addListener(channelId, this);
    }

    @Override
    public void stop() {
        stopStream();
        playbackControl.removeListener(channelId, this);
    }

    @Override
    public String getCodecName() {
        // The codec name lives in the playback control. When it is null or empty, it is fetched
        // from the current RTSP provider and stored back for every stream on that control.
        String streamCodecName = getStreamCodecName();
        if (streamCodecName == null || streamCodecName.length() == 0) {
            streamCodecName = provider.getCodecName();
            setStreamCodecName(streamCodecName);

        }
        return getStreamCodecName();
    }

    @Override
    public void setPreferredResolution(int width, int height) {
        this.width = width;
        // ignore
    }

    @Override
    public boolean decode(byte[] data, BufferedImage result) {
        return true;
    }

    private boolean useSubStream() {
        return false;
    }

    /**
     * The end time is the start plus VIDEO_LENGTH seconds, and both are formatted in the default
     * time zone with a literal Z suffix. For channel 1 starting at 13:05:00, the track is 101 and
     * the time parts are 130500 and 140500. A start at 23:30:00 moves the end time into the next
     * day's date.
     */
    private String makeUrl(String channel, Date startDate) {
        Calendar c = Calendar.getInstance();
        c.setTime(startDate);
        c.add(Calendar.SECOND, VIDEO_LENGTH);

        DateFormat dateFmt = new SimpleDateFormat("yyyyMMdd");
        DateFormat timeFmt = new SimpleDateFormat("HHmmss");

        StringBuilder url = new StringBuilder("rtsp://");
        url.append(address).append(':').append(this.deviceProvider.getRtspPort());
        url.append("/ISAPI/Streaming/tracks/").append(channel);
        // useSubStream returns false, so the track suffix here is 01.
        if (useSubStream()) {
            url.append("02");
        } else {
            url.append("01");
        }
        url.append("?starttime=").append(dateFmt.format(startDate)).append("T");
        url.append(timeFmt.format(startDate)).append("Z");
        url.append("&endtime=").append(dateFmt.format(c.getTime())).append("T");
        url.append(timeFmt.format(c.getTime())).append("Z");

        return url.toString();

    }

    /**
     * Stops only the RTSP session and keeps the registration with the playback control, which
     * doJump relies on to restart this same provider.
     */
    public void stopStream() {
        if (provider != null) {
            provider.stop();
        }
    }

    private String getStreamCodecName() {
        return this.playbackControl.getCodecName();
    }

    private void setStreamCodecName(String streamCodecName) {
        this.playbackControl.setCodecName(streamCodecName);
    }

    /**
     * Wraps the caller's callback so that frames follow the playback clock; the provider argument
     * is not stored.
     */
    private class ProviderCallback implements VideoStreamProvider.VideoStreamCallback {

        private final VideoStreamProvider.VideoStreamCallback callback;

        public ProviderCallback(VideoStreamProvider.VideoStreamCallback callback, VideoStreamProvider provider) {
            this.callback = callback;
        }

        @Override
        public void dataReceived(byte[] data, Date ts) {
            // Frames that arrive while paused are discarded, not buffered, and the device
            // timestamp ts is replaced by the simulated time.
            if (!playbackControl.isPaused()) {
                callback.dataReceived(data, playbackControl.getSimulatedTS());
            }
        }

        @Override
        public void videolossReceived(Date ts) {
            // Video loss is passed on with the device timestamp, even while paused.
            callback.videolossReceived(ts);
        }

        public void encryptedVideoReceived(byte[] data, Date ts) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /**
         * End of the RTSP stream stops the outer provider. This closes its session and unregisters
         * it from the playback control, so a later jump will not restart it.
         */
        public void endOfStream() {
            HikvisionApiPlaybackStreamProvider.this.stop();
        }
    }
}
