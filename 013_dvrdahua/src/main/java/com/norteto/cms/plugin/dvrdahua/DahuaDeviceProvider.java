package com.norteto.cms.plugin.dvrdahua;

import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.spi.BackupVideoCookie2;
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
import com.norteto.cms.plugin.dvrdahua.net.DahuaDescriber;
import com.norteto.cms.plugin.dvrdahua.net.DahuaOutputController;
import com.norteto.cms.plugin.dvrdahua.net.DahuaOutputPoller;
import com.norteto.cms.plugin.dvrdahua.net.DahuaSocketManager;
import com.norteto.cms.plugin.dvrdahua.protocol.playback.PlaybackDispatcher;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.openide.util.NbBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DahuaDeviceProvider implements DeviceProvider {

    private static final Logger log = LoggerFactory.getLogger(DahuaDeviceProvider.class);
    private DeviceCallback callback;
    private final String address;
    private final int port;
    private final int webport;
    private final String username;
    private final String password;
    private DahuaSocketManager sockets;
    private DahuaPlaybackControlProvider pbControl;
    private DahuaDescriber dahuaDescriber;
    // feature switch
    private static final boolean POLL_OUTPUT_STATUS = Boolean.parseBoolean(NbBundle.getMessage(DahuaDeviceProvider.class, "pollOutputStatus"));
    /**
     * Stays null when polling is off, and both connect and disconnect check for that.
     */
    private DahuaOutputPoller outputPoller = null;

    public DahuaDeviceProvider(Map<String, String> settings) {
        this.address = settings.get("address");
        // port has no default, so a missing or non-numeric value throws NumberFormatException.
        // webport falls back to 80.
        this.port = Integer.parseInt(settings.get("port"));
        this.webport = Integer.parseInt(settings.getOrDefault("webport", "80"));
        this.username = settings.get("username");
        this.password = settings.get("password");
    }

    @Override
    public void initialize(DeviceCallback callback) {
        this.callback = callback;
        sockets = new DahuaSocketManager(address, port, callback);
        pbControl = new DahuaPlaybackControlProvider(sockets, callback);
        dahuaDescriber = new DahuaDescriber(address, webport, username, password);
        callback.addContent(new LiveVideo());
        callback.addContent(new Dome());
        callback.addContent(new LiveEvents());
        callback.addContent(new Timeline());
        callback.addContent(new PlaybackVideo());
        callback.addContent(new BackupVideo());
        callback.addContent(new Output());
        if (POLL_OUTPUT_STATUS) {
            outputPoller = new DahuaOutputPoller(callback, dahuaDescriber);
        }
    }

    @Override
    public Map<String, String> getSettings() {
        // Writes back the keys the constructor reads, plus the plugin type, so the map can build a
        // provider with the same settings.
        final Map<String, String> settings = new HashMap<>(6);
        settings.put("type", "dvrdahua");
        settings.put("address", this.address);
        settings.put("port", Integer.toString(this.port));
        settings.put("webport", Integer.toString(this.webport));
        settings.put("username", this.username);
        settings.put("password", this.password);
        return settings;
    }

    @Override
    public Device.Status connect(boolean retry) {
        try {
            // Each failure path closes the sockets, so a later connect starts from scratch.
            sockets.connect();
        } catch (IOException ex) {
            log.debug("Can't connect to Dahua device {}:{} : {}", address, port, ex);
            sockets.disconnect();
            return Device.Status.UNREACHABLE;
        }

        try {
            // A rejected login returns UNAUTHORIZED. An exception from login falls to the catch
            // below and returns INCOMPATIBLE instead.
            if (!sockets.login(username, password)) {
                sockets.disconnect();
                return Device.Status.UNAUTHORIZED;
            }

            sockets.syncKeepAlive();
            sockets.discovery(callback);
            // A failed output fetch uses the full disconnect(), which also stops the poller and
            // playback, unlike the other failure paths.
            if (!dahuaDescriber.fetchOutputStatus()) {
                log.info("Incompatible device {}:{} (unable to fetch output status)", address, port);
                disconnect();
                return Device.Status.INCOMPATIBLE;
            }
            callback.changeOutputs(dahuaDescriber.getOutputsId());
            // Every reported output is set up as bistable and enabled, carrying the remote name
            // the describer read.
            for (String outputId : dahuaDescriber.getOutputsId()) {
                callback.setOutputType(outputId, com.norteto.cms.device.api.Output.Type.BISTABLE);
                callback.setOutputEnabled(outputId, true);
                callback.setOutputRemoteName(outputId, dahuaDescriber.getOutputRemoteName(outputId));
            }
            // Polling starts only when the feature is on and the device has at least one output.
            if (outputPoller != null && dahuaDescriber.getOutputsCount() > 0) {
                outputPoller.start();
            }
            // The periodic keep-alive starts only after every earlier step has passed, so a
            // failure never leaves it running.
            sockets.startKeepAlive();
            return Device.Status.SUCCESS;
        } catch (Exception ex) {
            log.info(String.format("Incompatible device %s:%d", address, port), ex);
            sockets.disconnect();
            return Device.Status.INCOMPATIBLE;
        }
    }

    @Override
    public void disconnect() {
        if (outputPoller != null) {
            outputPoller.stop();
        }
        pbControl.stopAll();
        sockets.disconnect();
    }

    private class LiveVideo implements LiveVideoCookie2 {

        @Override
        public VideoStreamProvider2 getVideoStreamProvider(String channelId) {
            // The lambda marks only this channel as broken in the device callback.
            return new DahuaVideoStreamProvider(sockets, channelId, () -> callback.setChannelBroken(channelId, true));
        }
    }

    private class Dome implements DomeAdvancedCookie {

        @Override
        public DomeAdvancedControlProvider getDomeControlProvider(int channel) {
            return new DahuaDomeControlProvider(channel, sockets);
        }
    }

    private class LiveEvents implements LiveEventsCookie {

        @Override
        public NotifierProvider getNotifierProvider() {
            return new DahuaNotifierProvider(address, webport, username, password, callback);
        }
    }

    private class Timeline implements TimelineCookie {

        @Override
        public StorageTimelineProvider getStorageTimelineProvider() {
            // The channel count is read when the provider is built, not when the cookie was added.
            return new DahuaStorageTimelineProvider(sockets, sockets.getNumOfChannels());
        }
    }

    private class Output implements OutputControlCookie {

        @Override
        public OutputControlProvider getOutputControlProvider(String outputId) {
            DahuaOutputController controller = new DahuaOutputController(outputId, address, webport, username, password);
            return new DahuaOutputControlProvider(controller);
        }
    }

    private class PlaybackVideo implements PlaybackVideoCookie2 {

        @Override
        public boolean isMultiChannel() {
            // Playback providers are built per channel. All of them share pbControl, which is also
            // returned as the control provider.
            return false;
        }

        @Override
        public VideoStreamProvider getVideoStreamProvider(int channel) {
            return new DahuaPlaybackStreamProvider(pbControl, sockets, channel);
        }

        @Override
        public PlaybackControlProvider getPlaybackControlProvider() {
            return pbControl;
        }

    }

    private class BackupVideo implements BackupVideoCookie2 {

        @Override
        public VideoStreamProvider2 getVideoStreamProvider(int channel,
                Date startDate, Date stopDate) {
            // Each backup gets its own PlaybackDispatcher but shares sockets and pbControl. The
            // backup's start calls stopAll on pbControl, which halts other playback.
            return new DahuaBackupStreamProvider(pbControl, sockets, new PlaybackDispatcher(sockets),
                    channel, startDate, stopDate);
        }
    }

    @Override
    public String getDefaultName() {
        return NbBundle.getMessage(DahuaPlugin.class, "DefaultName");
    }
}
