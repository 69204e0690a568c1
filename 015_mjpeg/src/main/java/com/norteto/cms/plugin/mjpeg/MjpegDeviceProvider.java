/*
 * Turns a settings map into a single-channel MJPEG live-video device. The constructor copies the
 * URL and credentials, initialize stores the callback and registers live-video content, and
 * connect reports one channel. Each request for a stream builds a new MjpegStreamProvider from the
 * same values. initialize must run before connect or any stream request, because both use the
 * stored callback.
 */
package com.norteto.cms.plugin.mjpeg;

import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.device.spi.LiveVideoCookie;
import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.cms.plugin.mjpeg.common.MjpegStreamProvider;

import java.util.HashMap;
import java.util.Map;

import org.openide.util.NbBundle;

public class MjpegDeviceProvider implements DeviceProvider {
    private final String url;
    private final String username;
    private final String password;
    /**
     * Null until initialize runs; connect and LiveVideo dereference it.
     */
    private DeviceCallback callback;

    /*package*/ MjpegDeviceProvider(Map<String, String> settings) {
        // Absent keys leave the matching field null, and that null is passed on to getSettings and
        // to every stream provider.
        this.url = settings.get("url");
        this.username = settings.get("username");
        this.password = settings.get("password");
    }

    @Override
    public void initialize(DeviceCallback callback) {
        this.callback = callback;
        callback.addContent(new LiveVideo());
    }

    @Override
    public Map<String, String> getSettings() {
        Map<String, String> settings = new HashMap<>(4);
        // Besides the three keys the constructor reads, the map carries "type" set to the plugin
        // name, so it holds everything MjpegPlugin.newDevice needs.
        settings.put("type", MjpegPlugin.NAME);
        settings.put("url", url);
        settings.put("username", username);
        settings.put("password", password);
        return settings;
    }

    @Override
    public String getDefaultName() {
        return NbBundle.getMessage(MjpegDeviceProvider.class, "DefaultName");
    }

    @Override
    public Device.Status connect(boolean isFirstConnect) {
        // The channel count is fixed at 1 on every connect, first or not.
        callback.changeChannelsSize(1);
        return Device.Status.SUCCESS;
    }

    @Override
    public void disconnect() {
    }
    
    private class LiveVideo implements LiveVideoCookie {
        @Override
        public VideoStreamProvider getVideoStreamProvider(int channel) {
            // The channel argument is ignored, and a new provider is built on each call.
            return new MjpegStreamProvider(url, username, password, callback);
        }
    }
}
