/*
 * Runs the ONVIF plugin against a local OnvifCamera named "Gate 1": discovery over loopback
 * multicast finds it, a connect with the right password must report model, serial number, remote
 * name, channel count and RTSP port, a live frame must decode, and a wrong password must give
 * UNAUTHORIZED. try-with-resources closes the camera even on failure. callback() builds a proxy
 * DeviceCallback that keeps, per method name, the last non-null last argument, so each check sees
 * the latest value passed to that method.
 */
package com.norteto.cms.plugin.onvif;

import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.device.spi.DiscoveryProvider;
import com.norteto.cms.device.spi.LiveVideoCookie;
import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.stubs.net.LoopbackMulticast;
import com.norteto.stubs.onvif.OnvifCamera;

import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.openide.util.Lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Through the plugin against the ONVIF stand-in: discovery, connect and describe, live. */
public class OnvifDeviceProviderTest {

    @Test(timeout = 60000)
    public void discoverConnectDescribeAndStream() throws Exception {
        // Routes the standard WS-Discovery multicast group over loopback so discovery needs no
        // real network.
        LoopbackMulticast.route("239.255.255.250");
        try (OnvifCamera cam = new OnvifCamera(0, 0, "admin", "secret")) {
            cam.name = "Gate 1";
            BlockingQueue<Map<String, String>> found = new LinkedBlockingQueue<>();
            DiscoveryProvider discovery = new OnvifDiscoveryProvider();
            discovery.start(found::add);
            Map<String, String> settings = found.poll(10, TimeUnit.SECONDS);
            discovery.stop();
            assertNotNull(settings);
            assertEquals("127.0.0.1", settings.get("address"));
            assertEquals(String.valueOf(cam.getWebPort()), settings.get("webport"));

            // Discovery supplies address and web port but no password, so it is added before the
            // provider is created.
            settings.put("password", "secret");
            Map<String, Object> calls = new ConcurrentHashMap<>();
            DeviceProvider dev = Lookup.getDefault().lookup(OnvifPlugin.class).newDevice(settings);
            dev.initialize(callback(calls));
            assertEquals(Device.Status.SUCCESS, dev.connect(true));
            assertEquals("OC-1", calls.get("setModelName"));
            assertEquals("OC1-0001", calls.get("setSerialNumber"));
            assertEquals("Gate 1", calls.get("setRemoteName"));
            assertEquals(1, calls.get("changeChannelsSize"));
            // The RTSP port is reported back in the provider's settings under the key
            // "rtspport.info".
            assertEquals(String.valueOf(cam.getRtspPort()), dev.getSettings().get("rtspport.info"));

            BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
            // Only the last addContent argument is kept, so the LiveVideoCookie has to be the last
            // content added.
            VideoStreamProvider live = ((LiveVideoCookie) calls.get("addContent")).getVideoStreamProvider(0);
            live.initialize(new VideoStreamProvider.VideoStreamCallback() {
                public void dataReceived(byte[] buffer, java.util.Date time) { frames.add(buffer); }
                public void videolossReceived(java.util.Date time) { }
                public void encryptedVideoReceived(byte[] buffer, java.util.Date time) { }
                public void endOfStream() { }
            });
            live.start();
            byte[] frame = frames.poll(20, TimeUnit.SECONDS);
            assertNotNull(frame);
            assertTrue(live.decode(frame, new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB)));
            live.stop();

            // The discovered settings are reused with only the password changed, so nothing but
            // the credentials can cause UNAUTHORIZED.
            settings.put("password", "wrong");
            DeviceProvider bad = Lookup.getDefault().lookup(OnvifPlugin.class).newDevice(settings);
            bad.initialize(callback(new ConcurrentHashMap<>()));
            assertEquals(Device.Status.UNAUTHORIZED, bad.connect(true));
        }
    }

    /** A DeviceCallback that keeps the last argument of each call. */
    static DeviceProvider.DeviceCallback callback(Map<String, Object> calls) {
        return (DeviceProvider.DeviceCallback) Proxy.newProxyInstance(OnvifDeviceProviderTest.class.getClassLoader(),
                new Class<?>[]{DeviceProvider.DeviceCallback.class}, (p, m, a) -> {
                    // Calls without arguments, or whose last argument is null, leave the map
                    // unchanged; ConcurrentHashMap would reject a null value anyway.
                    if (a != null && a.length > 0 && a[a.length - 1] != null) {
                        calls.put(m.getName(), a[a.length - 1]);
                    }
                    // Methods returning primitive boolean get false, since returning null from the
                    // proxy would fail on unboxing; all other methods get null.
                    return m.getReturnType() == boolean.class ? false : null;
                });
    }
}
