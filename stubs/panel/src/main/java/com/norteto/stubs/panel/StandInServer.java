// Stands in for a video server (a recorder or VMS that publishes its cameras): no server protocol
// exists in the code. Connecting checks that something answers on address:port (run the MJPEG
// stand-in camera there); the server then reports its cameras (setting "cameras", default 2), each
// a child device of the 015 MJPEG plugin reading http://address:port/camN.mjpg with the server's
// username and password.
package com.norteto.stubs.panel;

import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.spi.DevicePlugin;
import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.device.spi.ServerProvider;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openide.util.Lookup;

public final class StandInServer implements ServerProvider {

    private final Map<String, String> settings;
    private ServerCallback callback;

    StandInServer(Map<String, String> settings) {
        this.settings = new HashMap<>(settings);
        this.settings.put("type", StandInServerPlugin.NAME);
    }

    @Override
    public void initialize(ServerCallback callback) {
        this.callback = callback;
    }

    @Override
    public Map<String, String> getSettings() {
        return new HashMap<>(settings);
    }

    @Override
    public String getDefaultName() {
        return "Stand-in server";
    }

    @Override
    public Device.Status connect() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(settings.get("address"), Integer.parseInt(settings.get("port"))), 3000);
        } catch (IOException | RuntimeException ex) {
            return Device.Status.UNREACHABLE;
        }
        callback.setRemoteName("Stand-in server " + settings.get("address") + ":" + settings.get("port"));
        List<String> keys = new ArrayList<>();
        for (int i = 1; i <= Integer.parseInt(settings.getOrDefault("cameras", "2")); i++) keys.add("cam" + i);
        callback.changeDevices(keys);
        return Device.Status.SUCCESS;
    }

    @Override
    public void disconnect() {
    }

    @Override
    public DeviceProvider newDevice(String key) {
        Map<String, String> camera = new HashMap<>();
        camera.put("type", "mjpeg");
        camera.put("url", "http://" + settings.get("address") + ":" + settings.get("port") + "/" + key + ".mjpg");
        camera.put("username", settings.get("username"));
        camera.put("password", settings.get("password"));
        for (DevicePlugin p : Lookup.getDefault().lookupAll(DevicePlugin.class)) {
            if (p.getInternalName().equals("mjpeg")) return new Named(p.newDevice(camera), "Camera " + key.substring(3));
        }
        throw new IllegalStateException("no mjpeg plugin");
    }

    /** The MJPEG device under the name the server gives its camera. */
    private static final class Named implements DeviceProvider {

        private final DeviceProvider mjpeg;
        private final String name;

        Named(DeviceProvider mjpeg, String name) {
            this.mjpeg = mjpeg;
            this.name = name;
        }

        @Override
        public void initialize(DeviceCallback callback) {
            mjpeg.initialize(callback);
        }

        @Override
        public Map<String, String> getSettings() {
            return mjpeg.getSettings();
        }

        @Override
        public String getDefaultName() {
            return name;
        }

        @Override
        public Device.Status connect(boolean collectDetails) {
            return mjpeg.connect(collectDetails);
        }

        @Override
        public void disconnect() {
            mjpeg.disconnect();
        }
    }
}
