/*
 * Drives the TVT plugin end to end against a TvtDevice listening on loopback, once with each
 * protocol flag. Discovery supplies the settings map, the plugin builds a provider from it, and
 * after connect each cookie the provider published through addContent is exercised in turn. Calls
 * records every callback made through dynamic proxies. The test can then block for the next call
 * of a given name, read the last argument per method, count calls and look up published cookies.
 * The final steps change the port, reconnect, then close the stub and expect connectionLost.
 */
package com.norteto.cms.plugin.tvt;

import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.StorageInterval;
import com.norteto.cms.device.spi.BackupVideoCookie2;
import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.device.spi.DiscoveryProvider;
import com.norteto.cms.device.spi.DomeAdvancedCookie;
import com.norteto.cms.device.spi.LiveEventsCookie;
import com.norteto.cms.device.spi.LiveVideoCookie2;
import com.norteto.cms.device.spi.NotifierProvider;
import com.norteto.cms.device.spi.PlaybackControlProvider;
import com.norteto.cms.device.spi.PlaybackVideoCookie2;
import com.norteto.cms.device.spi.SettingsCookie;
import com.norteto.cms.device.spi.TimelineCookie;
import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.cms.device.spi.VideoStreamProvider2;
import com.norteto.cms.device.spi.VideoStreamSettings;
import com.norteto.codec.api.Codecs;
import com.norteto.stubs.net.LoopbackMulticast;
import com.norteto.stubs.tvt.TvtDevice;

import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.openide.util.Lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Through the plugin against the TVT stand-in, in either protocol: discover, connect and
 * describe, live, PTZ, events, timeline, backup, playback, port setting, and a peer close.
 */
public class TvtDeviceProviderTest {

    @Test(timeout = 120000)
    public void oldProtocol() throws Exception {
        exerciseDevice(false);
    }

    @Test(timeout = 120000)
    public void newProtocol() throws Exception {
        exerciseDevice(true);
    }

    /** A recorder that was offline once is still spoken to in the old protocol when it is back. */
    @Test(timeout = 60000)
    public void oldProtocolAfterOffline() throws Exception {
        int port;
        // Binding port 0 and releasing it at once yields a free port on which nothing listens, so
        // the first connect can only report UNREACHABLE.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        DeviceProvider dev = new TvtPlugin().newDevice(new TvtVSideHelper()
                .getSettings(null, "127.0.0.1", String.valueOf(port), TvtDevice.USER, TvtDevice.PASSWORD));
        dev.initialize(new Calls().of(DeviceProvider.DeviceCallback.class));
        assertEquals(Device.Status.UNREACHABLE, dev.connect(true));
        // The stub now listens on that same port with the flag false, and the same provider
        // instance must reconnect with SUCCESS.
        try (TvtDevice stub = new TvtDevice(port, false)) {
            assertEquals(Device.Status.SUCCESS, dev.connect(true));
        }
    }

    private void exerciseDevice(boolean newProtocol) throws Exception {
        // Routes the TvtDevice multicast group over loopback so discovery can find the stub on
        // this machine.
        LoopbackMulticast.route(TvtDevice.GROUP);
        // Port 0 lets the stub pick a free port; the discovered settings must carry that port
        // back.
        TvtDevice stub = new TvtDevice(0, newProtocol);
        try {
            BlockingQueue<Map<String, String>> found = new LinkedBlockingQueue<>();
            DiscoveryProvider discovery = new TvtDiscoveryProvider();
            discovery.start(found::add);
            // Waits at most 10 s for the first announcement; with none, settings is null and the
            // assertion below throws NullPointerException.
            Map<String, String> settings = found.poll(10, TimeUnit.SECONDS);
            discovery.stop();
            assertEquals(String.valueOf(stub.getPort()), settings.get("port"));
            DeviceProvider dev = Lookup.getDefault().lookup(TvtPlugin.class).newDevice(settings);
            Calls device = new Calls();
            dev.initialize(device.of(DeviceProvider.DeviceCallback.class));
            assertEquals(Device.Status.SUCCESS, dev.connect(true));
            // Multi-argument calls are keyed by method name plus first argument, so
            // "setChannelRemoteName1" holds the last name given to channel 1.
            assertEquals(4, device.last.get("changeChannelsSize"));
            assertEquals("Camera 2", device.last.get("setChannelRemoteName1"));
            assertEquals("TVT stand-in", device.last.get("setRemoteName"));

            Calls live = new Calls();
            // The cookies were recorded from addContent calls made during initialize and connect.
            VideoStreamProvider2 lv = device.cookie(LiveVideoCookie2.class).getVideoStreamProvider("1");
            lv.initialize(live.of(VideoStreamProvider2.VideoStreamCallback2.class));
            lv.start(new VideoStreamSettings());
            // Index 0 of a recorded call is the method name, so index 1 is the first argument, the
            // frame buffer; next drops any other calls queued before it.
            ByteBuffer frame = (ByteBuffer) live.next("dataReceived")[1];
            byte[] data = new byte[frame.remaining()];
            frame.get(data);
            // The first live frame must decode on its own into a 32x24 image.
            assertTrue(Codecs.newDecoder("h264").consumePacket(data, new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB)));
            lv.stop();

            device.cookie(DomeAdvancedCookie.class).getDomeControlProvider(1).goToPreset(3);
            // PTZ commands reach the stub asynchronously; this polls up to 50 x 100 ms, about 5 s.
            for (int i = 0; i < 50 && !stub.getPtz(1).contains("PRESET 3"); i++) {
                Thread.sleep(100);
            }
            assertTrue(stub.getPtz(1), stub.getPtz(1).startsWith("pan=100 tilt=0 zoom=0 PRESET 3"));

            Calls events = new Calls();
            NotifierProvider np = device.cookie(LiveEventsCookie.class).getNotifierProvider();
            np.initialize(events.of(NotifierProvider.NotifierCallback.class));
            np.start();
            // Argument 4 of fire is the event name, which must be one of three kinds ending in
            // _START or _END.
            assertTrue(((String) events.next("fire")[4]).matches("(MOTION|VIDEOLOSS|INPUT)_(START|END)"));

            long now = System.currentTimeMillis();
            // Asks for the last three hours, 3 x 3,600,000 ms.
            Map<Integer, List<StorageInterval>> timeline = device.cookie(TimelineCookie.class).getStorageTimelineProvider()
                    .getIntervals(new Date(now - 3 * 3600000L), new Date(now));
            assertEquals(4, timeline.size());
            // Takes channel 1's longest interval, by end minus start in milliseconds, and backs up
            // 10 s from its start.
            final Date start = Collections.max(timeline.get(1), Comparator.comparing(
                    (StorageInterval s) -> s.getEndDate().getTime() - s.getStartDate().getTime())).getStartDate();

            Calls backup = new Calls();
            VideoStreamProvider2 bv = device.cookie(BackupVideoCookie2.class)
                    .getVideoStreamProvider(1, start, new Date(start.getTime() + 10000));
            bv.initialize(backup.of(VideoStreamProvider2.VideoStreamCallback2.class));
            bv.start(new VideoStreamSettings());
            // Counting waits for endOfStream, so every frame of the range is in; 10 s must give
            // exactly 10 * FPS frames.
            backup.next("endOfStream");
            assertEquals(10 * TvtDevice.FPS, backup.count("dataReceived"));
            bv.stop();

            PlaybackVideoCookie2 pc = device.cookie(PlaybackVideoCookie2.class);
            PlaybackControlProvider pcp = pc.getPlaybackControlProvider();
            // The callback reports unpaused play at speed 8 from start, so the first played frame
            // must carry start as its date, argument 2.
            pcp.initialize(new PlaybackControlProvider.PlaybackControlCallback() {
                public boolean isPaused() {
                    return false;
                }

                public Date getPlayDate() {
                    return start;
                }

                public double getPlaySpeed() {
                    return 8;
                }
            });
            Calls play = new Calls();
            VideoStreamProvider pv = pc.getVideoStreamProvider(1);
            pv.initialize(play.of(VideoStreamProvider.VideoStreamCallback.class));
            pv.start();
            pcp.play(8);
            Object[] played = play.next("dataReceived");
            assertEquals(start, played[2]);
            assertTrue(pv.decode((byte[]) played[1], new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB)));
            pv.stop();

            int port;
            // Same way of finding a free port as above.
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            device.cookie(SettingsCookie.class).getSettingsProvider().setPort(port);
            // Setting the port drops the current connection; the loop then waits up to 5 s for the
            // stub to listen on the new port.
            device.next("connectionLost");
            for (int i = 0; i < 50 && stub.getPort() != port; i++) {
                Thread.sleep(100);
            }
            dev.disconnect();
            // A fresh connect after disconnect must work on the new port, and the provider's
            // settings must now report it.
            assertEquals(Device.Status.SUCCESS, dev.connect(true));
            assertEquals(String.valueOf(port), dev.getSettings().get("port"));

            stub.close();
            // Closing the stub from its side must reach the provider as connectionLost.
            device.next("connectionLost");
        } finally {
            stub.close();
        }
    }

    /** Records the calls made on callback interfaces. */
    private static final class Calls {
        /**
         * Every call in order as [method name, arguments...]; next consumes them.
         */
        final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
        /**
         * Last non-null final argument per method key.
         */
        final Map<String, Object> last = new ConcurrentHashMap<>();
        final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();
        /**
         * Objects passed to addContent, searched by cookie.
         */
        final List<Object> content = new CopyOnWriteArrayList<>();

        <T> T of(Class<T> c) {
            return c.cast(Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[]{c}, (p, m, a) -> {
                Object[] args = a == null ? new Object[0] : a;
                // Object methods are answered without recording, so proxies work in hash maps and
                // print as "calls".
                if (m.getDeclaringClass() == Object.class) {
                    return m.getName().equals("equals") ? p == args[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : "calls";
                }
                if (m.getName().equals("addContent")) {
                    content.add(args[0]);
                }
                Object[] call = new Object[args.length + 1];
                call[0] = m.getName();
                System.arraycopy(args, 0, call, 1, args.length);
                calls.add(call);
                counts.computeIfAbsent(m.getName(), k -> new AtomicInteger()).incrementAndGet();
                // For example setChannelRemoteName(1, "Camera 2") stores "Camera 2" under
                // "setChannelRemoteName1", while changeChannelsSize(4) stores 4 under
                // "changeChannelsSize".
                if (args.length > 0 && args[args.length - 1] != null) {
                    last.put(m.getName() + (args.length > 1 ? args[0] : ""), args[args.length - 1]);
                }
                return null;
            }));
        }

        Object[] next(String name) throws InterruptedException {
            // Each poll waits up to 30 s; calls of other names are removed for good, so a later
            // next cannot see them.
            for (Object[] c; (c = calls.poll(30, TimeUnit.SECONDS)) != null;) {
                if (c[0].equals(name)) {
                    return c;
                }
            }
            throw new AssertionError("no call of " + name);
        }

        int count(String name) {
            // Names never called give 0 without storing a counter.
            return counts.getOrDefault(name, new AtomicInteger()).get();
        }

        <T> T cookie(Class<T> c) {
            // The first published object of the wanted type wins.
            for (Object o : content) {
                if (c.isInstance(o)) {
                    return c.cast(o);
                }
            }
            throw new AssertionError("no " + c);
        }
    }
}
