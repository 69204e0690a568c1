/*
 * Runs the Brickcom plugin end to end against a local BrickcomCamera: discovery over loopback
 * multicast yields settings, a DeviceProvider built from them connects and reports through a
 * callback, a live stream delivers a frame that must decode, and closing the camera must produce
 * connectionLost. A second provider is then built with webport pointing at a local HTTP server,
 * and that port must be checked and kept in its settings. The first callback is a dynamic proxy
 * recording each method name and first argument in a queue, so the polls follow the order of the
 * calls.
 */
package com.norteto.cms.plugin.brickom;

import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.device.spi.DiscoveryProvider;
import com.norteto.cms.device.spi.LiveVideoCookie;
import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.stubs.brickcom.BrickcomCamera;
import com.norteto.stubs.net.LoopbackMulticast;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.openide.util.Lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Through the plugin against the Brickcom stand-in: discovery, HTTP check and ping, live. */
public class BrickcomDeviceProviderTest {

    @Test(timeout = 90000)
    public void discoverCheckStreamAndLose() throws Exception {
        // Routes the camera's multicast group over loopback so discovery needs no real network.
        LoopbackMulticast.route(BrickcomCamera.GROUP);
        BrickcomCamera cam = new BrickcomCamera("admin", "admin");
        try {
            BlockingQueue<Map<String, String>> found = new LinkedBlockingQueue<>();
            DiscoveryProvider discovery = new BrickcomDiscoveryProvider();
            // Discovery reports through found::add; the queue hands the first result over with a
            // 10 s limit.
            discovery.start(found::add);
            Map<String, String> settings = found.poll(10, TimeUnit.SECONDS);
            discovery.stop();
            assertNotNull(settings);
            assertEquals("127.0.0.1", settings.get("address"));

            BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
            DeviceProvider dev = Lookup.getDefault().lookup(BrickcomPlugin.class).newDevice(settings);
            dev.initialize((DeviceProvider.DeviceCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{DeviceProvider.DeviceCallback.class}, (p, m, a) -> {
                        calls.add(new Object[]{m.getName(), a == null ? null : a[0]});
                        return null;
                    }));
            // Polled without waiting, so initialize must already have made this call, whose
            // argument is the LiveVideoCookie.
            LiveVideoCookie cookie = (LiveVideoCookie) calls.poll()[1];
            assertEquals(Device.Status.SUCCESS, dev.connect(true));
            // Also polled without waiting: connect(true) must have made this call, with argument
            // 1, before returning.
            assertEquals(1, calls.poll()[1]);

            BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
            VideoStreamProvider live = cookie.getVideoStreamProvider(0);
            live.initialize(new VideoStreamProvider.VideoStreamCallback() {
                public void dataReceived(byte[] buffer, Date time) { frames.add(buffer); }
                public void videolossReceived(Date time) { }
                public void encryptedVideoReceived(byte[] buffer, Date time) { }
                public void endOfStream() { }
            });
            live.start();
            byte[] frame = frames.poll(20, TimeUnit.SECONDS);
            assertNotNull(frame);
            // decode must return true when drawing the received frame into a 32 by 24 RGB image.
            assertTrue(live.decode(frame, new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB)));
            live.stop();

            cam.close();
            // connectionLost must be the next recorded call and arrive within 25 s of closing the
            // camera.
            assertEquals("connectionLost", calls.poll(25, TimeUnit.SECONDS)[0]);
            dev.disconnect();

            // a web interface on another port, given as webport, is the one checked and saved
            HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            web.createContext("/", exchange -> {
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            web.start();
            settings.put("webport", String.valueOf(web.getAddress().getPort()));
            DeviceProvider other = Lookup.getDefault().lookup(BrickcomPlugin.class).newDevice(settings);
            other.initialize((DeviceProvider.DeviceCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{DeviceProvider.DeviceCallback.class}, (p, m, a) -> null));
            assertEquals(Device.Status.SUCCESS, other.connect(true));
            assertEquals(settings.get("webport"), other.getSettings().get("webport"));
            other.disconnect();
            web.stop(0);
        } finally {
            // Runs even after an early failure so the camera is released; on success close is
            // called a second time.
            cam.close();
        }
    }
}
