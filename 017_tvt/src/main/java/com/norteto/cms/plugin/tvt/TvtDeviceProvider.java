package com.norteto.cms.plugin.tvt;

import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.skeleton.ChannelListenerSupport;
import com.norteto.cms.device.spi.BackupVideoCookie2;
import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.device.spi.DomeAdvancedControlProvider;
import com.norteto.cms.device.spi.DomeAdvancedCookie;
import com.norteto.cms.device.spi.LiveEventsCookie;
import com.norteto.cms.device.spi.LiveVideoCookie2;
import com.norteto.cms.device.spi.NotifierProvider;
import com.norteto.cms.device.spi.PlaybackControlProvider;
import com.norteto.cms.device.spi.PlaybackVideoCookie2;
import com.norteto.cms.device.spi.SettingsCookie;
import com.norteto.cms.device.spi.SettingsProvider;
import com.norteto.cms.device.spi.StorageTimelineProvider;
import com.norteto.cms.device.spi.TimelineCookie;
import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.cms.device.spi.VideoStreamProvider2;
import com.norteto.cms.device.util.certifier.CertifierInfoProvider;
import com.norteto.cms.device.util.certifier.DefaultCertifierInfoProviderFactory;
import com.norteto.cms.plugin.tvt.net.TvtConnection;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.openide.util.NbBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TvtDeviceProvider implements DeviceProvider {

    private static final Logger log = LoggerFactory.getLogger(TvtDeviceProvider.class);

    // settings
    private final String address;
    private int port;
    private final String username;
    private final String password;

    // communication channel providers
    private final ChannelListenerSupport<Integer, TvtVideoStreamProvider> live;
    private final ChannelListenerSupport<Integer, TvtPlaybackStreamProvider> playback;
    private final ChannelListenerSupport<Integer, TvtBackupStreamProvider> backup;

    private final CertifierInfoProvider certifierInfoProvider;
    // logic attributes

    private TvtConnection connection;

    private DeviceCallback callback;

    private TvtPlaybackControlProvider pbControl;

    private boolean isNewVersion = false; // It defines if the device is a newer TVT device or not

    public TvtDeviceProvider(Map<String, String> settings) {
        address = settings.get("address");
        // A missing or non-numeric port makes Integer.parseInt throw NumberFormatException, so
        // construction fails.
        port = Integer.parseInt(settings.get("port"));
        username = settings.get("username");
        password = settings.get("password");
        live = new ChannelListenerSupport<Integer, TvtVideoStreamProvider>();
        playback = new ChannelListenerSupport<Integer, TvtPlaybackStreamProvider>();
        backup = new ChannelListenerSupport<Integer, TvtBackupStreamProvider>();

        // The certifier info provider is looked up by the id setting when one is present.
        certifierInfoProvider = DefaultCertifierInfoProviderFactory
                .getCertifierInfoProvider(settings.containsKey("id") ? settings.get("id") : "");

    }

    @Override
    public void initialize(DeviceCallback callback) {
        this.callback = callback;
        // Created here rather than in connect so the same controller, with its playback registry,
        // survives every reconnect; connect only swaps the connection inside it.
        this.pbControl = new TvtPlaybackControlProvider(playback);
        this.callback.addContent(new Live());
        this.callback.addContent(new Dome());
        this.callback.addContent(new LiveEvents());
        this.callback.addContent(new Timeline());
        this.callback.addContent(new PlaybackVideo());
        this.callback.addContent(new BackupVideo());
        this.callback.addContent(new Settings());
    }

    @Override
    public Map<String, String> getSettings() {
        // Returns the keys the constructor reads plus type, so the map can rebuild an equivalent
        // provider; port reflects any setPort call.
        Map<String, String> settings = new HashMap<String, String>(5);
        settings.put("type", "tvt");
        settings.put("address", address);
        settings.put("port", Integer.toString(port));
        settings.put("username", username);
        settings.put("password", password);
        return settings;
    }

    @Override
    public Device.Status connect(boolean collectDetails) {
        InetSocketAddress address = new InetSocketAddress(this.address, port);
        // Each attempt builds a fresh connection with the current isNewVersion flag and points the
        // playback controller at it before connecting.
        connection = new TvtConnection(address, username, password, callback, live, backup, pbControl, isNewVersion, certifierInfoProvider);
        this.pbControl.setConnection(connection);
        Device.Status status = connection.connect();
        if (status == Device.Status.UNREACHABLE || status == Device.Status.INCOMPATIBLE) {
            // try next version
            disconnect();
            // The failed first connection has been closed just above; from here the newer protocol
            // is tried with a fresh connection.
            isNewVersion = true;
            connection = new TvtConnection(address, username, password, callback, live, backup, pbControl, isNewVersion, certifierInfoProvider);
            this.pbControl.setConnection(connection);
            status = connection.connect();
            // Only an unreachable result resets the flag. An incompatible or successful result
            // leaves isNewVersion true for later connects and for the services below.
            if (status == Device.Status.UNREACHABLE) {
                isNewVersion = false; // offline, not newer: the next connect starts with the older protocol again
                log.debug("Can't connect to TVT device {}:{}", this.address, port);
            } else if (status == Device.Status.INCOMPATIBLE) {
                log.info("Incompatible device {}:{}", this.address, port);
            }
        }
        // The status of the last attempt is returned, so after a fallback the caller sees the
        // newer connection's result.
        return status;
    }

    @Override
    public void disconnect() {
        // connection stays null until the first connect, and afterwards holds the most recently
        // built one.
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    public String getDefaultName() {
        return NbBundle.getMessage(TvtPlugin.class, "DefaultName");
    }

    public TvtConnection getConnection() {
        return connection;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public CertifierInfoProvider getCertifierInfoProvider() {
        return certifierInfoProvider;
    }
    
    /**
     * Each cookie method builds a new provider per call. Dome receives this device provider and
     * looks up the current connection on every command. Live, Timeline and BackupVideo are handed
     * the connection current at creation time, so a later reconnect does not reach them.
     */
    private class Dome implements DomeAdvancedCookie {

        @Override
        public DomeAdvancedControlProvider getDomeControlProvider(int camera) {
            return new TvtDomeControlProvider(TvtDeviceProvider.this, camera);
        }

    }

    private class Live implements LiveVideoCookie2 {

        @Override
        public VideoStreamProvider2 getVideoStreamProvider(String videoSource) {
            // The video source string is parsed as the channel index; a non-numeric value throws
            // NumberFormatException.
            return new TvtVideoStreamProvider(connection, Integer.parseInt(videoSource), live);
        }
    }

    private class LiveEvents implements LiveEventsCookie {

        @Override
        public NotifierProvider getNotifierProvider() {
            return new TvtNotifierProvider(TvtDeviceProvider.this);
        }
    }

    private class Timeline implements TimelineCookie {

        @Override
        public StorageTimelineProvider getStorageTimelineProvider() {
            return new TvtStorageTimelineProvider(connection);
        }
    }

    private class PlaybackVideo implements PlaybackVideoCookie2 {

        @Override
        public boolean isMultiChannel() {
            // Reports the protocol flag as it stands now, so the answer can change after connect
            // falls back.
            return isNewVersion;
        }

        @Override
        public VideoStreamProvider getVideoStreamProvider(int camera) {
            // Every playback stream provider shares the single controller created in initialize.
            return new TvtPlaybackStreamProvider(pbControl, camera);
        }

        @Override
        public PlaybackControlProvider getPlaybackControlProvider() {
            return pbControl;
        }
    }

    private class BackupVideo implements BackupVideoCookie2 {

        @Override
        public VideoStreamProvider2 getVideoStreamProvider(int videoSource, Date startDate, Date endDate) {
            // The backup provider reads the protocol flag from this connection, so it follows
            // whichever protocol that connection uses.
            return new TvtBackupStreamProvider(connection, backup, videoSource, startDate, endDate);
        }

    }

    private class Settings implements SettingsCookie {

        @Override
        public SettingsProvider getSettingsProvider() {
            return new TvtSettingsProvider(TvtDeviceProvider.this, callback);
        }
    }
}
