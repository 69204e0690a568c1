/*
 * Supplies live video for one camera channel. It builds an RTSP URL from the address, the device's
 * RTSP port, the channel and the requested quality, then delegates to an RTSP stream provider.
 * initialize must be called before start, because start wraps the stored callback. Received frames
 * are reported to the certifier info provider and forwarded as byte buffers with the codec name.
 * The last URL is kept so a change of settings can be detected and the stream restarted.
 */
package com.norteto.cms.plugin.dahuaapi.rtsp;

import com.norteto.cms.device.spi.ConnectionListener;
import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.cms.device.spi.VideoStreamProvider2;
import com.norteto.cms.device.spi.VideoStreamSettings;
import com.norteto.cms.device.util.certifier.CertifierInfoProvider;
import com.norteto.cms.plugin.dahuaapi.DahuaApiDeviceProvider;
import com.norteto.cms.plugin.rtsp.common.RtspStreamProvider;

import java.nio.ByteBuffer;
import java.util.Date;

public class DahuaApiLiveStreamProvider implements VideoStreamProvider2 {
    private final String address;
    private final String username;
    private final String password;
    private final String channelId;
    private final ConnectionListener listener;
    private final DahuaApiDeviceProvider deviceProvider;
    private final CertifierInfoProvider certifierInfoProvider;
    private String url;
    private RtspStreamProvider provider;
    private VideoStreamProvider2.VideoStreamCallback2 callback;

    public DahuaApiLiveStreamProvider(String address, String username, String password,
                                      String channelId, ConnectionListener listener,
                                      DahuaApiDeviceProvider deviceProvider) {
        this.address = address;
        this.username = username;
        this.password = password;
        this.channelId = channelId;
        this.listener = listener;
        this.deviceProvider = deviceProvider;
        // Fetched once here and used for every frame by the inner callback.
        this.certifierInfoProvider = deviceProvider.getCertifierInfoProvider();
    }

    @Override
    public void initialize(VideoStreamCallback2 callback) {
        this.callback = callback;
    }

    @Override
    public void start(VideoStreamSettings settings) {
        url = makeUrl(settings);
        // A new RTSP provider is built on each start; stop only stops the most recent one.
        provider = new RtspStreamProvider(url, username, password, listener,
                deviceProvider.getHttpPort(), deviceProvider.getSuccessfulRtspMethodHolder());
        provider.initialize(new ProviderCallback(callback, provider));
        provider.start();
    }

    @Override
    public void stop() {
        if (provider != null) {
            provider.stop();
        }
    }

    @Override
    public boolean hasToBeRestarted(VideoStreamSettings settings) {
        // Before the first start url is null, so this returns true; afterwards it is true only
        // when the settings yield a different URL, such as a quality change.
        String curUrl = makeUrl(settings);
        return !curUrl.equals(url);
    }

    private String makeUrl(VideoStreamSettings settings) {
        StringBuilder builder = new StringBuilder("rtsp://");
        builder.append(address).append(':').append(deviceProvider.getRtspPort());
        builder.append("/cam/realmonitor?channel=").append(channelId);
        // subtype 0 is used for high quality and 1 otherwise; for channel 2 at low quality the URL
        // ends in /cam/realmonitor?channel=2&subtype=1.
        builder.append("&subtype=" + (settings.isHighQuality() ? "0" : "1"));
        return builder.toString();
    }

    private class ProviderCallback implements VideoStreamProvider.VideoStreamCallback {
        private final VideoStreamProvider2.VideoStreamCallback2 callback;
        private final VideoStreamProvider provider;

        public ProviderCallback(VideoStreamProvider2.VideoStreamCallback2 callback, VideoStreamProvider streamProvider) {
            this.callback = callback;
            this.provider = streamProvider;
        }

        @Override
        public void dataReceived(byte[] bytes, Date date) {
            // Records the frame time for this channel before passing the data on.
            certifierInfoProvider.dataReceived(channelId, date);
            callback.dataReceived(ByteBuffer.wrap(bytes), provider.getCodecName(), date);
        }

        @Override
        public void videolossReceived(Date date) {
            callback.videolossReceived(date);
        }

        public void encryptedVideoReceived(byte[] bytes, Date date) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void endOfStream() {
            callback.endOfStream();
        }
    }
}
