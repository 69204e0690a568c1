/*
 * Plays back recorded video for one channel over RTSP, starting at the playback control's
 * simulated timestamp. initialize() stores the caller's callback, and start() must come after it:
 * start() builds a one-hour playback URL, starts a new RtspStreamProvider and registers this
 * object with the playback control for its channel. Frames from RTSP pass through
 * ProviderCallback, which drops them while playback is paused and stamps them with the simulated
 * time. The codec name is kept in the shared playback control, not in this object.
 */
package com.norteto.cms.plugin.dahuaapi;

import com.norteto.cms.device.spi.ConnectionListener;
import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.cms.plugin.rtsp.common.RtspStreamProvider;

import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DahuaApiPlaybackStreamProvider implements VideoStreamProvider {

    /**
     * Length of the requested playback window in seconds: 60 * 60 = 3600, added to the start time
     * to form the endtime parameter.
     */
    private final int VIDEO_LENGTH = 60 * 60; // One hour

    private final String address;
    private final String username;
    private final String password;
    private final String channelId;

    private final DahuaApiPlaybackControlProvider playbackControl;
    private final ConnectionListener listener;
    private final DahuaApiStorageRecordConfig storageRecordConfig;
    private final DahuaApiDeviceProvider deviceProvider;

    private String url;
    private Date startDate;
    /**
     * A new instance is made on every start(); stopStream() stops only the most recent one.
     */
    private RtspStreamProvider provider;
    private VideoStreamCallback callback;
    /**
     * Set only by setPreferredResolution; it stays 0 until then, which counts as a small preview
     * in useSubStream().
     */
    private int width;

    public DahuaApiPlaybackStreamProvider(String address, int port, String username, String password, 
            String channelId,
            DahuaApiStorageRecordConfig storageRecordConfig,
            DahuaApiPlaybackControlProvider playbackProvider,
            ConnectionListener listener,
            DahuaApiDeviceProvider deviceProvider){
        
        this.address = address;
        this.username = username;
        this.password = password;
        this.channelId = channelId;

        this.storageRecordConfig = storageRecordConfig;     
        this.playbackControl = playbackProvider;
        this.deviceProvider = deviceProvider;
        this.listener = listener;

        this.startDate = null;
    }
                
    @Override
    public void initialize(VideoStreamCallback vsc) {
        this.callback = vsc;
    }

    @Override
    public void start() {
        // The simulated timestamp becomes the start of the requested window, so a restart seeks to
        // wherever the playback control currently is.
        startDate = playbackControl.getSimulatedTS();
        
        url = makeUrl(channelId, startDate);
        provider = new RtspStreamProvider(url, username, password, listener, deviceProvider.getHttpPort(), deviceProvider.getSuccessfulRtspMethodHolder());
        // Passes along the callback stored by initialize(); if initialize() was never called,
        // ProviderCallback forwards to null.
        provider.initialize(new ProviderCallback(callback, provider));
        provider.start();

        // Removing before adding means a repeated start() re-registers this provider instead of
        // adding a second registration.
        playbackControl.removeListener(channelId, this);
        playbackControl.addListener(channelId, this);

    }

    @Override
    public void stop() {
        stopStream();
        // Remove from list in all cases
        playbackControl.removeListener(channelId, this);
    }

    @Override
    public String getCodecName() {
        // Uses the name cached in the playback control; when it is null or empty, it asks the RTSP
        // provider, which exists only after start().
        if ((getStreamCodecName() == null) || (getStreamCodecName().length() == 0)) {
            setStreamCodecName(provider.getCodecName());
        }
        return getStreamCodecName();
    }

    @Override
    public void setPreferredResolution(int width, int height) {
        this.width = width;
    }

    @Override
    public boolean decode(byte[] payload, BufferedImage previewImage) {
        return true;
    }

    public void stopStream() {
        // Before the first start() the provider is null, so this does nothing.
        if (provider != null) {
            provider.stop();
        }
    }

    /**
     * Picks the sub-stream only when the record config is available, the channel's SUB stream
     * records in AUTO mode, and the preferred width is at most 500; for example, width 640 gives
     * the main stream, while width 352 with AUTO gives subtype=1.
     */
    private boolean useSubStream() {
        // isNotAvailable() is checked first, so getStorageRecordType's assertion and map lookup
        // run only when the config was loaded.
        boolean subStream = !storageRecordConfig.isNotAvailable() && storageRecordConfig.getStorageRecordType(channelId, DahuaApiStorageRecordConfig.STREAM_TYPE.SUB) == DahuaApiStorageRecordConfig.STORAGE_RECORD_TYPE.AUTO;
        boolean largePreview = width > 500;
        return subStream && !largePreview;
    }

    /**
     * Example: a start time of 10:15:30 gives starttime=<date>_10_15_30 and
     * endtime=<date>_11_15_30; at 23:30:00 the Calendar addition rolls into the next day, so the
     * endtime date also advances.
     */
    private String makeUrl(String channelId, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.SECOND, VIDEO_LENGTH);

        // The formatters use the JVM's default time zone, so the times sent are local wall-clock
        // times.
        DateFormat dfDate = new SimpleDateFormat("yyyy_MM_dd");
        DateFormat dfTime = new SimpleDateFormat("HH_mm_ss");
        StringBuilder sb = new StringBuilder();
        sb.append("rtsp://");
        sb.append(address).append(':').append(deviceProvider.getRtspPort());
        sb.append("/cam");
        sb.append("/playback?channel=").append(channelId);

        if (useSubStream()) {
            sb.append("&subtype=1");
        }    
        sb.append("&starttime=").append(dfDate.format(date));
        sb.append("_").append(dfTime.format(date));
        sb.append("&endtime=").append(dfDate.format(cal.getTime()));
        sb.append("_").append(dfTime.format(cal.getTime()));

        return sb.toString();
    }

    private String getStreamCodecName() {        
        return playbackControl.getCodecName();
    }

    private void setStreamCodecName(String codecName) {
        playbackControl.setCodecName(codecName);
    }

    private class ProviderCallback implements VideoStreamCallback {

        private final VideoStreamCallback callback;

        public ProviderCallback(VideoStreamCallback vsc, VideoStreamProvider suspendingProvider) {
            this.callback = vsc;
        }

        @Override
        public void dataReceived(byte[] bytes, Date date) {

            // Frames that arrive while paused are discarded, not buffered, and the device's own
            // timestamp is replaced with the simulated one.
            if(!playbackControl.isPaused()){
                callback.dataReceived(bytes, playbackControl.getSimulatedTS());
            }
        }

        @Override
        public void videolossReceived(Date date) {
            callback.videolossReceived(date);
        }

        @Override
        public void encryptedVideoReceived(byte[] bytes, Date date) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void endOfStream() {
            // Calls the outer stop(), which stops the RTSP provider and unregisters from the
            // playback control.
            stop();
        }

    }
}
