/*
 * Serves one live channel by wrapping an RTSP stream. start picks the video profile that fits the
 * requested width. It builds an RTSP provider for that profile's URL, using the session
 * credentials, the device's HTTP port and the device's shared RTSP method holder. An adapter then
 * converts each frame to a ByteBuffer tagged with the streamer's codec name, notes it with the
 * certifier info provider, and forwards it. initialize must run before start, because start hands
 * the stored callback to the adapter.
 */
package com.norteto.cms.plugin.hikvision;

import com.norteto.cms.device.spi.ConnectionListener;
import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.cms.device.spi.VideoStreamProvider2;
import com.norteto.cms.device.spi.VideoStreamSettings;
import com.norteto.cms.device.util.certifier.CertifierInfoProvider;
import com.norteto.cms.plugin.hikvision.video.VideoProfile;
import com.norteto.cms.plugin.hikvision.video.VideoSession;
import com.norteto.cms.plugin.rtsp.common.RtspStreamProvider;

import java.nio.ByteBuffer;
import java.util.Date;

public class HikvisionLiveStreamProvider2 implements VideoStreamProvider2 {

    private VideoStreamCallback2 callback;
    private final HikvisionSessionProvider session;
    private final VideoSession videoSession;
    private final String channelId;
    private final ConnectionListener listener;
    private final HikvisionDeviceProvider deviceProvider;
    private VideoStreamSettings settings;
    private RtspStreamProvider streamer;
    private final CertifierInfoProvider certifierInfoProvider;

    public HikvisionLiveStreamProvider2(
            HikvisionSessionProvider session,
            VideoSession videoSession, String channelId, ConnectionListener listener,
            HikvisionDeviceProvider deviceProvider) {
        this.session = session;
        this.videoSession = videoSession;
        this.channelId = channelId;
        this.listener = listener;
        this.deviceProvider = deviceProvider;
        this.certifierInfoProvider = deviceProvider.getCertifierInfoProvider();
    }

    @Override
    public void initialize(VideoStreamCallback2 callback) {
        this.callback = callback;
    }

    @Override
    public void start(VideoStreamSettings settings) {
        // Kept so that hasToBeRestarted can compare profiles. hasToBeRestarted reads it, so it
        // needs start to have run.
        this.settings = settings;
        streamer = new RtspStreamProvider(
                videoSession.getUrl(channelId, VideoProfile.fromResolution(settings.getWidth())),
                session.getUsername(),
                session.getPassword(),
                listener,
                deviceProvider.getHttpPort(),
                deviceProvider.getSuccessfulRtspMethodHolder());
        // The adapter receives the streamer itself, so each frame is tagged with the streamer's
        // current codec name.
        streamer.initialize(new LiveStreamProviderCallback2(callback, streamer));
        streamer.start();
    }

    @Override
    public void stop() {
        // Does nothing if start has never run.
        if (streamer != null) streamer.stop();
    }

    @Override
    public boolean hasToBeRestarted(VideoStreamSettings videoStreamSettings) {
        // A restart is needed only when the new width maps to a different profile. Two widths that
        // map to the same profile keep the current stream.
        return !VideoProfile.fromResolution(settings.getWidth())
                .equals(VideoProfile.fromResolution(videoStreamSettings.getWidth()));
    }

    /**
     * Non-static, so it reads channelId and certifierInfoProvider from the enclosing provider.
     */
    public final class LiveStreamProviderCallback2 implements VideoStreamProvider.VideoStreamCallback {

        private final VideoStreamCallback2 callback;
        private final VideoStreamProvider provider;

        public LiveStreamProviderCallback2(VideoStreamCallback2 callback, VideoStreamProvider provider) {
            this.callback = callback;
            this.provider = provider;
        }

        @Override
        public void dataReceived(byte[] frame, Date timestamp) {
            certifierInfoProvider.dataReceived(channelId, timestamp);
            callback.dataReceived(ByteBuffer.wrap(frame), provider.getCodecName(), timestamp);
        }

        @Override
        public void videolossReceived(Date timestamp) {
            callback.videolossReceived(timestamp);
        }

        /**
         * Encrypted frames skip the certifier notification and go straight to the callback.
         */
        public void encryptedVideoReceived(byte[] frame, Date timestamp) {
            callback.encryptedVideoReceived(ByteBuffer.wrap(frame), provider.getCodecName(), timestamp);
        }

        public void endOfStream() {
            callback.endOfStream();
        }
    }
}
