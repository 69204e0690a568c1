/*
 * Adapts one networked video device, reached over HTTP and RTSP, to the host's DeviceProvider
 * contract. The constructor reads the connection settings and builds a shared session, HTTP
 * service, discovery helper and time helper. initialize registers the live video, timeline, live
 * event, dome and output cookies with the callback. connect then connects, syncs the clock, copies
 * the discovered channels, sensors and outputs into the callback, and installs a fresh playback
 * cookie. The inner cookie classes read the discovery arrays when they are asked for a provider,
 * so they see whatever the last connect discovered. disconnect stops playback queue checking,
 * output polling and the HTTP service.
 */
package com.norteto.cms.plugin.hikvision;

import com.google.common.collect.Lists;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.device.spi.DomeAdvancedControlProvider;
import com.norteto.cms.device.spi.DomeAdvancedCookie;
import com.norteto.cms.device.spi.LiveEventsCookie;
import com.norteto.cms.device.spi.LiveVideoCookie2;
import com.norteto.cms.device.spi.NotifierProvider;
import com.norteto.cms.device.spi.OutputControlCookie;
import com.norteto.cms.device.spi.OutputControlProvider;
import com.norteto.cms.device.spi.PlaybackControlProvider;
import com.norteto.cms.device.spi.PlaybackVideoCookie2;
import com.norteto.cms.device.spi.StorageTimelineProvider;
import com.norteto.cms.device.spi.TimelineCookie;
import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.cms.device.spi.VideoStreamProvider2;
import com.norteto.cms.device.util.certifier.CertifierInfoProvider;
import com.norteto.cms.device.util.certifier.DefaultCertifierInfoProviderFactory;
import com.norteto.cms.plugin.hikvision.api.HikvisionActionController;
import com.norteto.cms.plugin.hikvision.api.HikvisionApiPlaybackControlProvider;
import com.norteto.cms.plugin.hikvision.api.HikvisionApiPlaybackStreamProvider;
import com.norteto.cms.plugin.hikvision.api.HikvisionDiscovery;
import com.norteto.cms.plugin.hikvision.api.HikvisionOutputController;
import com.norteto.cms.plugin.hikvision.api.HikvisionOutputPoller;
import com.norteto.cms.plugin.hikvision.api.HikvisionStoredRecords;
import com.norteto.cms.plugin.hikvision.api.HikvisionTime;
import com.norteto.cms.plugin.hikvision.event.LogPoller;
import com.norteto.cms.plugin.hikvision.http.HttpService;
import com.norteto.cms.plugin.hikvision.video.VideoSession;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.openide.util.NbBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HikvisionDeviceProvider implements DeviceProvider {

    private static final Logger log = LoggerFactory.getLogger(HikvisionDeviceProvider.class);

    /**
     * Read once, when the class loads, from this class's NbBundle resource bundle. Any value other
     * than "true" (ignoring case) gives false. When it is true, initialize creates an output
     * poller; otherwise outputPoller stays null and every user of it checks for that.
     */
    private static final boolean POLL_OUTPUT_STATUS = Boolean.parseBoolean(NbBundle.getMessage(HikvisionDeviceProvider.class, "pollOutputStatus"));
    /**
     * When true, connect installs the API-based playback cookie whatever zero-channel support
     * discovery reports.
     */
    private static final boolean ALWAYS_USE_PLAYBACK_API = Boolean.parseBoolean(
            NbBundle.getMessage(HikvisionDeviceProvider.class, "AlwaysUsePlaybackAPIs"));

    /**
     * Set by initialize. connect and several inner cookies read it, so initialize must run before
     * connect.
     */
    private DeviceCallback callback;
    private final String address;
    private final int webport;
    /**
     * Starts as the forced port, else the informational port, else "554". Unless it is pinned,
     * connect replaces it with the port the device reports. volatile makes that write visible to
     * threads that read it later.
     */
    private volatile String rtspport;
    /**
     * True when the settings carried rtspport.force. A pinned port is never replaced by connect,
     * and getSettings writes it back as the forced value.
     */
    private final boolean rtspportPin;
    private final String username;
    private final String password;

    private final HikvisionSessionProvider session;
    private final HttpService httpService;
    private final HikvisionDiscovery discoverer;
    private final HikvisionTime time;
    private HikvisionOutputPoller outputPoller;
    private HikvisionPlaybackVideo oldPlaybackVideo;
    private LiveEvents liveEvents;

    /**
     * A single holder handed to every live stream provider through getSuccessfulRtspMethodHolder,
     * which passes it on to RtspStreamProvider. Whatever one stream stores in it is seen by the
     * others on this device.
     */
    private final AtomicReference<Object> successfulRtspMethodHolder = new AtomicReference<>();

    private final CertifierInfoProvider certifierInfoProvider;

    /**
     * A missing or non-numeric webport makes Integer.parseInt throw NumberFormatException.
     * Example: rtspport.info=8554 with no rtspport.force gives rtspport "8554" and rtspportPin
     * false. Adding rtspport.force=10554 gives "10554" and rtspportPin true.
     */
    public HikvisionDeviceProvider(Map<String, String> settings) {
        address = settings.get("address");
        webport = Integer.parseInt(settings.get("webport"));
        username = settings.get("username");
        password = settings.get("password");

        rtspport = settings.getOrDefault("rtspport.force", settings.getOrDefault("rtspport.info", "554"));
        rtspportPin = settings.containsKey("rtspport.force");

        session = new HikvisionSessionProvider(address, webport, username, password);
        httpService = new HttpService(session);

        // The device id selects the certifier info provider. A missing id is replaced by an empty
        // string.
        certifierInfoProvider = DefaultCertifierInfoProviderFactory.getCertifierInfoProvider(
                settings.containsKey("id") ? settings.get("id") : ""
        );
        discoverer = new HikvisionDiscovery(httpService, address, certifierInfoProvider);
        time = new HikvisionTime(httpService);
        // No playback cookie exists until the first successful connect creates one.
        oldPlaybackVideo = null;
    }

    @Override
    public void initialize(DeviceProvider.DeviceCallback callback) {
        this.callback = callback;
        callback.addContent(new LiveVideo());
        callback.addContent(new Timeline());
        // Kept in a field so that connect can set up its log poller.
        liveEvents = new LiveEvents();
        callback.addContent(liveEvents);
        callback.addContent(new Dome());
        callback.addContent(new Output());
        if (POLL_OUTPUT_STATUS) {
            outputPoller = new HikvisionOutputPoller(callback, httpService);
        }
    }

    @Override
    public Map<String, String> getSettings() {
        Map<String, String> settings = new HashMap<>(7);
        settings.put("type", "hikvision");
        settings.put("address", address);
        settings.put("webport", Integer.toString(webport));
        settings.put("username", username);
        settings.put("password", password);
        settings.put("rtspport.info", rtspport);
        if (rtspportPin) {
            settings.put("rtspport.force", settings.get("rtspport.info"));
        }
        return settings;
    }

    @Override
    public Device.Status connect(boolean firstConnection) {
        final Device.Status status;
        try {
            httpService.stopService();
            status = discoverer.connect();
        } catch (IOException e) {
            log.debug("Can't connect to Hikvision device {}:{} : {}",
                    new Object[]{address, webport, e});
            return Device.Status.UNREACHABLE;
        }
        try {
            if (status.equals(Device.Status.SUCCESS)) {
                try {
                    time.synchronization();
                } catch (ParseException e) {
                    // A device time that cannot be parsed reports a lost connection. Discovery
                    // below still runs, and the method can still return SUCCESS.
                    callback.connectionLost();
                }

                discoverer.discovery();
                callback.setRemoteName(discoverer.getRemoteName());
                callback.setModelName(discoverer.getModelName());
                callback.setSerialNumber(discoverer.getSerialNumber());
                // A pinned port survives every reconnect. Otherwise each successful connect adopts
                // the port the device reports.
                if (!rtspportPin) {
                    rtspport = discoverer.getRtspPort();
                }
                // channels
                String[] channelsId = discoverer.getChannelsId();
                callback.changeChannels(Lists.newArrayList(channelsId));
                // The channel arrays are matched by index. The loop runs over the names array and
                // reads the id and enable arrays at the same index, so all three must be aligned
                // and of equal length.
                for (int i = 0; i < discoverer.getChannelsName().length; i++) {
                    String channelId = channelsId[i];
                    callback.setChannelRemoteName(channelId, discoverer.getChannelsName()[i]);
                    callback.setChannelEnabled(channelId, discoverer.getChannelsEnable()[i]);
                    // Every discovered channel is marked PTZ-capable; nothing is queried from the
                    // device for this.
                    callback.setChannelPTZ(channelId, true);
                }
                // sensors
                callback.changeSensorsSize(discoverer.getInputsName().length);
                for (int i = 0; i < discoverer.getInputsName().length; i++) {
                    callback.setSensorRemoteName(i, discoverer.getInputsName()[i]);
                    callback.setSensorEnabled(i, discoverer.getInputsEnable()[i]);
                    callback.setSensorId(i, discoverer.getInputsId()[i]);
                }

                // outputs
                List<String> outputsId = Lists.newArrayList(discoverer.getOutputsId());
                callback.changeOutputs(outputsId);
                for (String outputId : outputsId) {
                    callback.setOutputRemoteName(outputId, discoverer.getOutputsName(outputId));
                    // Each output starts with UNKNOWN status and is typed BISTABLE and enabled. No
                    // output state is read from the device here.
                    callback.setOutputStatus(outputId, com.norteto.cms.device.api.Output.Status.UNKNOWN);
                    callback.setOutputType(outputId, com.norteto.cms.device.api.Output.Type.BISTABLE);
                    callback.setOutputEnabled(outputId, true);
                }

                // live events
                if (liveEvents != null) {
                    // Builds a new log poller inside the notifier provider on every successful
                    // connect. Running the poller is left to the notifier's start. The motion
                    // upload option must come after this call, because it is applied to the poller
                    // this call creates.
                    liveEvents.startPoller(callback);
                    //Set whether motion events should be uploaded
                    liveEvents.setMotionEventUploadOption(discoverer.getMotionEventsUpload());
                }

                // The playback cookie is rebuilt on each connect, because its kind and its channel
                // lists depend on the latest discovery. The old one is removed first so that only
                // one stays registered.
                if (oldPlaybackVideo != null) {
                    callback.removeContent(oldPlaybackVideo);
                }
                // Example: with ALWAYS_USE_PLAYBACK_API false and zero-channel support
                // NOT_SUPPORTED, the factory returns PlaybackVideoApi.
                oldPlaybackVideo = new PlaybackFactory()
                        .getHikvisionPlaybackVideo(ALWAYS_USE_PLAYBACK_API, discoverer.isZeroChannelSupported());
                callback.addContent(oldPlaybackVideo);

                // The poller receives the freshly discovered output ids before it starts.
                if (outputPoller != null) {
                    outputPoller.setOutputIds(outputsId);
                    outputPoller.start();
                }

            }
        } catch (IOException e) {
            log.info("Incompatible device {}:{} : {}", new Object[]{address, webport, e});
            return Device.Status.INCOMPATIBLE;
        }
        return status;
    }

    @Override
    public void disconnect() {
        if (oldPlaybackVideo != null) {
            oldPlaybackVideo.stopQueueChecking();
        }
        if (outputPoller != null) {
            outputPoller.stop();
        }
        httpService.stopService();
    }

    @Override
    public String getDefaultName() {
        // Read from the plugin class's resource bundle, not from this class's bundle.
        return NbBundle.getMessage(HikvisionPlugin.class, "DefaultName");
    }

    public int getHttpPort() {
        return webport;
    }

    public AtomicReference<Object> getSuccessfulRtspMethodHolder() {
        return successfulRtspMethodHolder;
    }

    /**
     * Parses the stored string on every call. "554" gives 554. A non-numeric value such as "abc"
     * is logged and gives 0 instead of throwing.
     */
    public int getRtspPort() {
        try {
            return Integer.parseInt(rtspport);
        } catch (NumberFormatException e) {
            log.error("Incompatible RTSP port format: {} ({})", rtspport, e.getMessage());
            return 0;
        }
    }

    public CertifierInfoProvider getCertifierInfoProvider() {
        return certifierInfoProvider;
    }


    /**
     * Builds a new controller on each request. channelId is a position in the discovered id and
     * type arrays, not an id string, so it must be smaller than their length.
     */
    private class Dome implements DomeAdvancedCookie {

        @Override
        public DomeAdvancedControlProvider getDomeControlProvider(int channelId) {
            HikvisionActionController controller = new HikvisionActionController(
                    discoverer.getChannelsId()[channelId],
                    discoverer.getChannelsType()[channelId],
                    httpService
            );
            return new HikvisionDomeControlProvider(controller, callback);
        }
    }

    /**
     * Adds a stop hook to playback cookies. The default does nothing, so only cookies with
     * background queue checking need to override it.
     */
    private interface HikvisionPlaybackVideo extends PlaybackVideoCookie2 {
        default void stopQueueChecking() {}
    }

    private class LiveEvents implements LiveEventsCookie {
        /**
         * One notifier provider per LiveEvents. The device callback serves as its connection
         * listener, and it shares the device's time helper and HTTP service.
         */
        private final HikvisionNotifierProvider providerLn =
                new HikvisionNotifierProvider(address, webport, username, password, callback, time, httpService);

        void startPoller(DeviceProvider.DeviceCallback callback) {
            // An empty Optional makes initializePoller build a real LogPoller instead of taking
            // one that was supplied.
            Optional<LogPoller> logPoller = Optional.empty();
            providerLn.initializePoller(
                    HikvisionDeviceProvider.this.callback, httpService, logPoller);
        }

        public void setMotionEventUploadOption(Map<String, Boolean> discoverMotionEventUploadOption){
            providerLn.SetMotionEventUploadOption(discoverMotionEventUploadOption);
        }

        @Override
        public NotifierProvider getNotifierProvider() {
            return providerLn;
        }
    }

    /**
     * rtspport is read on each request, so streams opened after connect use the discovered port. A
     * stream failure marks only that channel as broken in the callback.
     */
    private class LiveVideo implements LiveVideoCookie2 {

        @Override
        public VideoStreamProvider2 getVideoStreamProvider(String channelId) {
            VideoSession videoSession = VideoSession.live(session, rtspport);
            return new HikvisionLiveStreamProvider2(session, videoSession, channelId,
                    () -> callback.setChannelBroken(channelId, true), HikvisionDeviceProvider.this);
        }
    }

    /**
     * outputPoller is null when polling is off, and the control provider checks for that. The
     * output name comes from the last discovery.
     */
    private class Output implements OutputControlCookie {

        @Override
        public OutputControlProvider getOutputControlProvider(String outputId) {
            HikvisionOutputController controller = new HikvisionOutputController(
                    outputId,
                    discoverer.getOutputsName(outputId),
                    httpService
            );
            return new HikvisionOutputControlProvider(controller, callback, outputPoller);

        }
    }

    private class PlaybackFactory {
        /**
         * A forced API flag wins. Otherwise SUPPORTED gives PlaybackVideo, API_NOT_AVAILABLE and
         * NOT_SUPPORTED give PlaybackVideoApi, and any other value falls back to PlaybackVideo.
         */
        public HikvisionPlaybackVideo getHikvisionPlaybackVideo(boolean forceAPI, HikvisionDiscovery.ZeroChannelSupport zeroChannelSupport) {
            if (forceAPI) {
                return new PlaybackVideoApi();
            }

            switch (zeroChannelSupport) {
                case SUPPORTED: return new PlaybackVideo();

                case API_NOT_AVAILABLE:
                case NOT_SUPPORTED: return new PlaybackVideoApi();

                default: return new PlaybackVideo();
            }
        }
    }

    private class PlaybackVideo implements HikvisionPlaybackVideo {
        /**
         * Built when connect creates the cookie, so it captures the channel id arrays and the IP
         * channel id arrays from that connect's discovery.
         */
        private final HikvisionPlaybackControlProvider providerPb = new HikvisionPlaybackControlProvider(
                discoverer.getChannelsId(),
                discoverer.getIpChannelsIdForPlayback());

        @Override
        public void stopQueueChecking() {
            providerPb.stopQueueChecking();
        }

        @Override
        public boolean isMultiChannel() {
            return true;
        }

        @Override
        public VideoStreamProvider getVideoStreamProvider(int channelId) {
                // channelId is a position in the discovered channel ids. All streams from this
                // cookie share providerPb as their playback controller.
                return new HikvisionPlaybackStreamProvider(
                        session, discoverer.getChannelsId()[channelId], providerPb, callback);

        }

        @Override
        public PlaybackControlProvider getPlaybackControlProvider() {
            return providerPb;
        }

    }

    private class PlaybackVideoApi implements HikvisionPlaybackVideo {
        /**
         * Configured from getSettings at creation time. Because connect has just run discovery, it
         * sees the current RTSP port.
         */
        private final HikvisionApiPlaybackControlProvider providerPb = new HikvisionApiPlaybackControlProvider(getSettings());

        @Override
        public boolean isMultiChannel() {
            return true;
        }

        @Override
        public VideoStreamProvider getVideoStreamProvider(int channelId) {
            // A failure is only logged, whereas live video marks the channel broken.
            return new HikvisionApiPlaybackStreamProvider(address, username, password,
                    discoverer.getChannelsId()[channelId], providerPb,
                    () -> log.info("channel {} playback failed", channelId), HikvisionDeviceProvider.this);

        }

        @Override
        public PlaybackControlProvider getPlaybackControlProvider() {
            return providerPb;
        }
    }

     private class Timeline implements TimelineCookie {

        @Override
        public StorageTimelineProvider getStorageTimelineProvider() {
            // A new records source and a new timeline provider are built on each request, over the
            // channel ids from the last connect.
            HikvisionStoredRecords hikvisionStoredRecords = new HikvisionStoredRecords(httpService);
            return new HikvisionStorageTimelineProvider(
                    discoverer.getChannelsId(), hikvisionStoredRecords, callback);
        }
    }
}
