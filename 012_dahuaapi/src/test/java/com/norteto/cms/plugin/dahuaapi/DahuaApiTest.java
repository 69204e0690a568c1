/*
 * Tests the HTTP API plugin against a local device stub shared by all tests. Setup first checks
 * that a wrong password yields UNAUTHORIZED, then connects one device whose callbacks are recorded
 * into calls. The recorder helper stores each call as an array of the method name followed by its
 * arguments, and await takes a list, a wait in milliseconds and the expected name and arguments.
 * The cookie helper pulls capabilities out of the recorded addContent calls. The tests cover the
 * reported description, live video, output control with events, and playback resuming after a
 * pause.
 */
package com.norteto.cms.plugin.dahuaapi;

import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.Output;
import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.device.spi.LiveEventsCookie;
import com.norteto.cms.device.spi.LiveVideoCookie2;
import com.norteto.cms.device.spi.NotifierProvider;
import com.norteto.cms.device.spi.OutputControlCookie;
import com.norteto.cms.device.spi.PlaybackControlProvider;
import com.norteto.cms.device.spi.PlaybackVideoCookie2;
import com.norteto.cms.device.spi.SourceType;
import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.cms.device.spi.VideoStreamProvider2;
import com.norteto.cms.device.spi.VideoStreamSettings;
import com.norteto.stubs.dahuaapi.DahuaApiDevice;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.norteto.stubs.Calls.await;
import static com.norteto.stubs.Calls.recorder;
import static org.junit.Assert.*;

/** The plugin against the Dahua HTTP API stand-in. */
public class DahuaApiTest {

    private static DahuaApiDevice stub;
    private static DeviceProvider device;
    private static final List<Object[]> calls = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void connect() throws Exception {
        stub = new DahuaApiDevice(0, 0, "admin", "secret");
        // The wrong-password device records into a throwaway list, so its callbacks never reach
        // calls.
        assertEquals(Device.Status.UNAUTHORIZED, newDevice("wrong", new CopyOnWriteArrayList<>()).connect(true));
        device = newDevice("secret", calls);
        assertEquals(Device.Status.SUCCESS, device.connect(true));
    }

    @AfterClass
    public static void disconnect() throws Exception {
        device.disconnect();
        stub.close();
    }

    private static DeviceProvider newDevice(String password, List<Object[]> into) {
        // The web port is the stub's own, passed as a string like every other setting.
        DeviceProvider d = new DahuaApiPlugin().newDevice(Map.of("address", "127.0.0.1",
                "webport", "" + stub.getWebPort(), "username", "admin", "password", password));
        d.initialize(recorder(DeviceProvider.DeviceCallback.class, into));
        return d;
    }

    private static <T> T cookie(Class<T> type) {
        // Returns the first addContent argument of the requested type. orElseThrow fails the test
        // with NoSuchElementException if the plugin never offered one.
        return calls.stream().filter(c -> c[0].equals("addContent") && type.isInstance(c[1]))
                .map(c -> type.cast(c[1])).findFirst().orElseThrow();
    }

    @Test
    public void describes() throws Exception {
        await(calls, 0, "setModelName", "DahuaApiStandIn");
        await(calls, 0, "setSerialNumber", "DHAPI-STUB-0001");
        await(calls, 0, "changeChannels", List.of("1", "2", "3", "4"));
        // Sensor numbers are list positions, so index 3 is the fourth input.
        await(calls, 0, "setSensorRemoteName", 3, "Input 4");
        await(calls, 0, "changeOutputs", List.of("0", "1"));
        await(calls, 0, "setOutputRemoteName", "1", "Door lock");
        // getRtspPort is not part of DeviceProvider, hence the cast to the concrete provider.
        assertEquals(stub.getRtspPort(), ((DahuaApiDeviceProvider) device).getRtspPort());
    }

    @Test
    public void liveVideo() throws Exception {
        List<Object[]> frames = new CopyOnWriteArrayList<>();
        // LiveVideoCookie2 addresses channels by string id, so "2" is used here rather than a
        // position.
        VideoStreamProvider2 live = cookie(LiveVideoCookie2.class).getVideoStreamProvider("2");
        live.initialize(recorder(VideoStreamProvider2.VideoStreamCallback2.class, frames));
        live.start(new VideoStreamSettings());
        Object[] f = await(frames, 5000, "dataReceived");
        live.stop();
        // getInt(0) reads the first four bytes big-endian, so the value 1 means the bytes 00 00 00
        // 01.
        assertEquals(1, ((ByteBuffer) f[1]).getInt(0)); // Annex B start code
        assertEquals("h264", f[2]);
    }

    @Test
    public void outputsAndEvents() throws Exception {
        List<Object[]> events = new CopyOnWriteArrayList<>();
        NotifierProvider notifier = cookie(LiveEventsCookie.class).getNotifierProvider();
        notifier.initialize(recorder(NotifierProvider.NotifierCallback.class, events));
        notifier.start();
        // A channel motion start must arrive within 5 s of starting the notifier.
        await(events, 5000, "fire", SourceType.CHANNEL, null, null, "MOTION_START");
        // The close request is checked twice: once by the status the plugin polls back, then by a
        // sensor 1 INPUT_START event.
        cookie(OutputControlCookie.class).getOutputControlProvider("1").doAction(Output.Action.DO_CLOSE);
        await(calls, 4000, "setOutputStatus", "1", Output.Status.CLOSED); // polled back
        await(events, 3000, "fire", SourceType.SENSOR, 1, null, "INPUT_START"); // the stand-in's AlarmOutput
        notifier.stop();
    }

    /** A pause longer than what is left of the recording must not end the playback. */
    @Test
    public void playbackResumesAfterPause() throws Exception {
        List<Object[]> frames = new CopyOnWriteArrayList<>();
        PlaybackVideoCookie2 pb = cookie(PlaybackVideoCookie2.class);
        VideoStreamProvider video = pb.getVideoStreamProvider(0);
        video.initialize(recorder(VideoStreamProvider.VideoStreamCallback.class, frames));
        PlaybackControlProvider control = pb.getPlaybackControlProvider();
        Date at = new Date(System.currentTimeMillis() - 3000); // 3 s recorded from there
        video.start();
        control.jump(at);
        control.play(1);
        await(frames, 5000, "dataReceived");
        control.pause();
        // The 4 s pause is longer than the 3 s of recording left after at, yet resuming must still
        // deliver frames.
        Thread.sleep(4000);
        // Frames from before the pause are dropped so the await below sees only frames after
        // resuming.
        frames.clear();
        control.play(1);
        Object[] f = await(frames, 5000, "dataReceived");
        video.stop();
        // The first frame after resuming must be stamped less than 2500 ms after at, so playback
        // continued inside the recording rather than past its end.
        assertTrue(((Date) f[2]).getTime() - at.getTime() < 2500);
    }
}
