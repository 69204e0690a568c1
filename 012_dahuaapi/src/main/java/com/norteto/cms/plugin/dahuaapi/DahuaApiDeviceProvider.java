/*
 * Adapts one Dahua device, reached over its HTTP API, to the device SPI. The constructor reads
 * connection settings, and initialize() registers content cookies for live video, playback,
 * timeline, live events and outputs. connect() then describes the device through a
 * DahuaApiDescriber that shares this object's HttpClient, DahuaApiIdentifiers and storage record
 * config. The cookies are inner classes that build per-request providers from those same shared
 * objects. connect() must follow initialize(), because it configures the LiveEvents instance that
 * initialize() creates; disconnect() only stops the output poller.
 */
package com.norteto.cms.plugin.dahuaapi;

import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.spi.DeviceProvider;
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
import com.norteto.cms.plugin.dahuaapi.api.DahuaApiDescriber;
import com.norteto.cms.plugin.dahuaapi.api.DahuaApiOutputController;
import com.norteto.cms.plugin.dahuaapi.api.DahuaApiOutputPoller;
import com.norteto.cms.plugin.dahuaapi.rtsp.DahuaApiLiveStreamProvider;
import com.norteto.util.http.netty.HttpClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.openide.util.NbBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The provider of a Dahua device reachable with the Dahua HTTP API.
 * Main features:
 * Live video
 * Playback video
 * Timeline
 * Notifications
 * Outputs
 */
public class DahuaApiDeviceProvider implements DeviceProvider {

    private static final Logger log = LoggerFactory.getLogger(DahuaApiDeviceProvider.class);
    /**
     * Read once from this class's resource bundle; Boolean.parseBoolean yields true only for
     * "true" in any letter case, so any other value turns output status polling off.
     */
    private static final boolean POLL_OUTPUT_STATUS = Boolean.parseBoolean(
        NbBundle.getMessage(DahuaApiDeviceProvider.class, "pollOutputStatus"));
    /**
     * Package-visible timeout handed to the HttpClient built in the constructor.
     */
    static final int HTTP_TIMEOUT_MILLIS = 15_000;

    // never modified
    private final String address;
    private final int webport;
    private final String username;
    private final String password;
    private final HttpClient httpClient;
    /**
     * Passed to the DahuaApiDescriber in connect(); PlaybackVideo and Timeline read channel ids
     * from it, and connect() reads the output count from it.
     */
    private final DahuaApiIdentifiers dahuaApiIds;
    private final DahuaApiStorageRecordConfig dahuaApiStorageRecordConfig;
    private LiveEvents liveEvents; // set in initialize(), configured in connect()
    /**
     * Starts from the forced or informational setting and is replaced in connect() by the port the
     * describer reports, unless pinned.
     */
    private int rtspPort;
    /**
     * True when the settings carry "rtspport.force"; then connect() never overwrites rtspPort, and
     * getSettings() writes the port back as forced.
     */
    private final boolean rtspPortPin;
    private DeviceProvider.DeviceCallback deviceCallback;
    private DahuaApiDescriber dahuaApiDescriber;
    private DahuaApiOutputPoller outputPoller;
    /**
     * Starts holding null and is handed out by getSuccessfulRtspMethodHolder() to the live and
     * playback stream providers of this device.
     */
    private final AtomicReference<Object> successfulRtspMethodHolder = new AtomicReference<>();
    private final CertifierInfoProvider certifierInfoProvider;

    public DahuaApiDeviceProvider(Map<String, String> settings) {
        address = settings.get("address");
        username = settings.get("username");
        password = settings.get("password");
        webport = Integer.parseInt(settings.get("webport"));
        // Example: "rtspport.force"="8554" with "rtspport.info"="554" gives 8554; only
        // "rtspport.info"="600" gives 600; neither key gives 554. A non-numeric value throws
        // NumberFormatException, as does a missing "webport".
        rtspPort = Integer.parseInt(settings.getOrDefault("rtspport.force",
            settings.getOrDefault("rtspport.info", "554")));
        rtspPortPin = settings.containsKey("rtspport.force");
        httpClient = new HttpClient(address, webport, username, password, HTTP_TIMEOUT_MILLIS);
        dahuaApiIds = new DahuaApiIdentifiers();
        dahuaApiDescriber = null; // will be created by connect()
        dahuaApiStorageRecordConfig = new DahuaApiStorageRecordConfig();
        // Without an "id" setting the empty string is used as the key.
        certifierInfoProvider = DefaultCertifierInfoProviderFactory
            .getCertifierInfoProvider(settings.containsKey("id") ? settings.get("id") : "");
    }

    @Override
    public void initialize(DeviceProvider.DeviceCallback callback) {
        // PlaybackVideo's constructor calls getSettings(), so its control provider sees the RTSP
        // port as it stands now, before connect(). LiveEvents is kept in a field so connect() can
        // later hand it the motion upload config.
        deviceCallback = callback;
        deviceCallback.addContent(new LiveVideo());
        deviceCallback.addContent(new PlaybackVideo());
        deviceCallback.addContent(new Timeline());
        liveEvents = new LiveEvents();
        deviceCallback.addContent(liveEvents);
        deviceCallback.addContent(new Output());
    }

    @Override
    public Map<String, String> getSettings() {
        // Writes back the constructor's keys, so a provider built from this map gets the same
        // configuration; "id" is not included. "rtspport.info" holds the current port, which after
        // a successful connect() may be the device-reported one.
        Map<String, String> settings = new HashMap<>(7);
        settings.put("type", "dahuaapi");
        settings.put("address", address);
        settings.put("webport", Integer.toString(webport));
        settings.put("username", username);
        settings.put("password", password);
        settings.put("rtspport.info", Integer.toString(rtspPort));
        if (rtspPortPin) {
            settings.put("rtspport.force", Integer.toString(rtspPort));
        }
        return settings;
    }

    @Override
    public Device.Status connect(boolean quickCheck) {
        try {
            // 1) device description:
            dahuaApiDescriber = new DahuaApiDescriber(httpClient, dahuaApiIds, dahuaApiStorageRecordConfig,
                deviceCallback, certifierInfoProvider);
            liveEvents.setMotionEventsUploadConfig(dahuaApiDescriber.getMotionEventsUploadConfig());
            Device.Status status = dahuaApiDescriber.start().get(); // synchronous wait here
            // 2) rtsp setup:
            if (status == Device.Status.SUCCESS && !rtspPortPin) {
                rtspPort = dahuaApiDescriber.getRtspPort();
            }
            // 3) output setup:
            if (POLL_OUTPUT_STATUS && dahuaApiIds.getNumberOfOutputs() > 0) {
                outputPoller = new DahuaApiOutputPoller(deviceCallback, dahuaApiDescriber);
                outputPoller.start();
            }
            return status;
        } catch (InterruptedException | ExecutionException e) {
            log.warn("Unexpected exception while waiting for future", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void disconnect() {
        // Only the output poller is stopped here; event pollers are stopped through the notifier's
        // own stop(). Clearing the field lets a later connect() create a fresh poller and makes
        // repeated calls do nothing.
        if (outputPoller != null) {
            outputPoller.stop();
            outputPoller = null;
        }
    }

    @Override
    public String getDefaultName() {
        return NbBundle.getMessage(DahuaApiPlugin.class, "DefaultName");
    }

    public int getHttpPort() { return webport; }
    public int getRtspPort() { return rtspPort; }
    /**
     * Returns the holder itself, so a value stored by one stream provider is seen by every other
     * provider given this holder.
     */
    public AtomicReference<Object> getSuccessfulRtspMethodHolder() { return successfulRtspMethodHolder; }
    public CertifierInfoProvider getCertifierInfoProvider() { return certifierInfoProvider; }

    // -------------------------------------------------------------------------
    // private classes
    // -------------------------------------------------------------------------

    private class LiveVideo implements LiveVideoCookie2 {
        @Override
        public VideoStreamProvider2 getVideoStreamProvider(String channelId) {
            // Each request builds a new live stream provider; the callback marks the channel
            // broken on the device when the provider invokes it.
            return new DahuaApiLiveStreamProvider(address, username, password, channelId,
                () -> deviceCallback.setChannelBroken(channelId, true), DahuaApiDeviceProvider.this);

        }
    }

    private class PlaybackVideo implements PlaybackVideoCookie2 {
        /**
         * One control provider shared by every playback stream this cookie creates.
         */
        private final DahuaApiPlaybackControlProvider providerPb;

        public PlaybackVideo() {
            providerPb = new DahuaApiPlaybackControlProvider(getSettings());
        }

        @Override
        public boolean isMultiChannel() {
            return true;
        }

        @Override
        public VideoStreamProvider getVideoStreamProvider(int channelIdx) {
            // channelIdx is a position in the identifier list, mapped to the device's channel id;
            // an index outside the list throws IndexOutOfBoundsException. rtspPort is read at call
            // time, and a playback failure is only logged.
            return new DahuaApiPlaybackStreamProvider(address, rtspPort, username, password,
                dahuaApiIds.getChannelId(channelIdx), dahuaApiStorageRecordConfig, providerPb,
                () -> log.info("channel {} playback failed", channelIdx), DahuaApiDeviceProvider.this);
        }

        @Override
        public PlaybackControlProvider getPlaybackControlProvider() {
            return providerPb;
        }

    }

    private class Timeline implements TimelineCookie {

        @Override
        public StorageTimelineProvider getStorageTimelineProvider() {
            // Copies the channel ids at call time; before they have been set, channelsIds is null
            // and this throws NullPointerException.
            return new DahuaApiStorageTimelineProvider(dahuaApiIds.getChannelsIdsArray(), deviceCallback);
        }

    }

    private class Output implements OutputControlCookie {

        @Override
        public OutputControlProvider getOutputControlProvider(String outputId) {
            // A new controller per request, bound to one output id and using the device's shared
            // HttpClient.
            DahuaApiOutputController outputController = new DahuaApiOutputController(outputId, httpClient,
                deviceCallback);
            return new DahuaApiOutputControlProvider(outputController);
        }

    }

    private class LiveEvents implements LiveEventsCookie {

        /**
         * One notifier per device, given the shared HttpClient and the device callback as its
         * connection listener.
         */
        private final DahuaApiNotifierProvider dahuaApiNotifierProvider;

        public LiveEvents() {
            dahuaApiNotifierProvider = new DahuaApiNotifierProvider(httpClient, deviceCallback);
        }

        public void setMotionEventsUploadConfig(Map<String, Boolean> motionEventsUploadConfig) {
            dahuaApiNotifierProvider.setMotionEventsUploadConfig(motionEventsUploadConfig);
        }

        @Override
        public NotifierProvider getNotifierProvider() {
            return dahuaApiNotifierProvider;
        }

    }

}
