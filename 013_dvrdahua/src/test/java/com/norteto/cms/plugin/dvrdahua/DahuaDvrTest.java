/*
 * Tests the Dahua plugin against one local DahuaDvr shared by the whole class. Setup first checks
 * that a wrong password yields UNAUTHORIZED and that the refused login leaves no connection open
 * on the DVR, then connects the shared device, whose DeviceCallback calls are recorded into calls;
 * teardown disconnects it and closes the DVR. Most tests find the provider's cookies among the
 * recorded addContent calls and drive them, then wait for recorded callbacks through Calls.await.
 * As the device and DVR are shared and JUnit fixes no test order, no test may rely on state left
 * by another.
 */
package com.norteto.cms.plugin.dvrdahua;

import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.DomeControl;
import com.norteto.cms.device.api.Output;
import com.norteto.cms.device.api.StorageInterval;
import com.norteto.cms.device.spi.BackupVideoCookie2;
import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.device.spi.DomeAdvancedControlProvider;
import com.norteto.cms.device.spi.DomeAdvancedCookie;
import com.norteto.cms.device.spi.LiveEventsCookie;
import com.norteto.cms.device.spi.LiveVideoCookie2;
import com.norteto.cms.device.spi.NotifierProvider;
import com.norteto.cms.device.spi.OutputControlCookie;
import com.norteto.cms.device.spi.PlaybackControlProvider;
import com.norteto.cms.device.spi.PlaybackVideoCookie2;
import com.norteto.cms.device.spi.SourceType;
import com.norteto.cms.device.spi.TimelineCookie;
import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.cms.device.spi.VideoStreamProvider2;
import com.norteto.cms.device.spi.VideoStreamSettings;
import com.norteto.cms.plugin.dvrdahua.net.DahuaSocketManager;
import com.norteto.cms.plugin.dvrdahua.protocol.playback.PlaybackParametersProvider;
import com.norteto.stubs.dahua.DahuaDvr;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.Arrays;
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

/** The plugin against the Dahua DVR stand-in. */
public class DahuaDvrTest {

    private static DahuaDvr dvr;
    private static DeviceProvider device;
    /**
     * CopyOnWriteArrayList because the provider records calls from its own threads while tests
     * iterate the list.
     */
    private static final List<Object[]> calls = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void connect() throws Exception {
        dvr = new DahuaDvr(0, 0, "admin", "secret");
        assertEquals(Device.Status.UNAUTHORIZED, newDevice("wrong", new CopyOnWriteArrayList<>()).connect(true));
        // Polls up to 50 times, 100 ms apart (about 5 s), because the DVR may see the socket close
        // only after connect has returned.
        for (int i = 0; i < 50 && dvr.getConnections() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals("refused login leaves no socket open", 0, dvr.getConnections());
        device = newDevice("secret", calls);
        assertEquals(Device.Status.SUCCESS, device.connect(true));
    }

    @AfterClass
    public static void disconnect() throws Exception {
        device.disconnect();
        dvr.close();
    }

    /** A search answered with nothing found hands the listener nothing and throws nothing. */
    @Test
    public void searchWithNothingFound() throws Exception {
        // A separate socket manager, not the shared device, backs this parameters provider.
        DahuaSocketManager dsm = new DahuaSocketManager("127.0.0.1", dvr.getPort(), () -> { });
        dsm.connect();
        List<Object[]> found = new CopyOnWriteArrayList<>();
        // The reply map is passed to readMsg directly with result true and found 0, so no search
        // travels over the socket.
        new PlaybackParametersProvider(0, new Date(), dsm, recorder(PlaybackParametersProvider.ParametersListener.class, found))
                .readMsg(Map.of("result", true, "params", Map.of("found", 0)));
        assertTrue(found.isEmpty());
        dsm.disconnect();
    }

    /**
     * Points the plugin at the DVR's two ports with the given password and initializes it with a
     * recorder that appends each callback call to into, where cookies and status calls are found
     * later.
     */
    private static DeviceProvider newDevice(String password, List<Object[]> into) {
        DeviceProvider d = new DahuaPlugin().newDevice(Map.of("address", "127.0.0.1", "port", "" + dvr.getPort(),
                "webport", "" + dvr.getWebPort(), "username", "admin", "password", password));
        d.initialize(recorder(DeviceProvider.DeviceCallback.class, into));
        return d;
    }

    /**
     * Scans recorded calls in order and returns the first addContent argument of the requested
     * type, or throws an AssertionError naming the type; it does not wait, so it relies on
     * connect(true) having already added the content.
     */
    private static <T> T cookie(Class<T> type) throws InterruptedException {
        for (Object[] c : calls) {
            if (c[0].equals("addContent") && type.isInstance(c[1])) {
                return type.cast(c[1]);
            }
        }
        throw new AssertionError(type);
    }

    @Test
    public void describes() throws Exception {
        await(calls, 0, "changeChannelsSize", 4);
        await(calls, 0, "setChannelPTZ", 0, true);
        await(calls, 0, "setSerialNumber", "DH-STUB-0001");
        await(calls, 0, "changeSensorsSize", 4);
        await(calls, 0, "changeOutputs", List.of("0", "1"));
        await(calls, 0, "setOutputRemoteName", "1", "Siren");
    }

    @Test
    public void liveVideo() throws Exception {
        List<Object[]> frames = new CopyOnWriteArrayList<>();
        VideoStreamProvider2 live = cookie(LiveVideoCookie2.class).getVideoStreamProvider("2");
        live.initialize(recorder(VideoStreamProvider2.VideoStreamCallback2.class, frames));
        live.start(new VideoStreamSettings());
        Object[] f = await(frames, 5000, "dataReceived");
        live.stop();
        // ByteBuffer reads big-endian by default, so an int of 1 means the frame begins with the
        // bytes 00 00 00 01.
        assertEquals(1, ((ByteBuffer) f[1]).getInt(0)); // Annex B start code
        assertEquals("h264", f[2]);
        // Live frames must be stamped within 3 s of the wall clock.
        assertTrue(Math.abs(((Date) f[3]).getTime() - System.currentTimeMillis()) < 3000);
    }

    @Test
    public void ptz() throws Exception {
        DomeAdvancedControlProvider dome = cookie(DomeAdvancedCookie.class).getDomeControlProvider(0);
        dome.goToPreset(2);
        dome.move(DomeControl.Direction.RIGHT, 0.5);
        // The pause gives the command time to reach the DVR before its dome state is read.
        Thread.sleep(400);
        assertEquals(3, dvr.dome(0)[6]); // moving right
        dome.stop();
        Thread.sleep(400);
        // After stop, the state of dome 0 must equal this array; its last element changes from 3
        // while moving right to -1.
        assertArrayEquals(new int[]{60, 0, 0, 0, 0, 2, -1}, dvr.dome(0));
    }

    @Test
    public void outputAndEvents() throws Exception {
        cookie(OutputControlCookie.class).getOutputControlProvider("1").doAction(Output.Action.DO_OPEN);
        // The DO_OPEN action must come back as setOutputStatus for output "1" within 4 s.
        await(calls, 4000, "setOutputStatus", "1", Output.Status.OPEN);
        List<Object[]> events = new CopyOnWriteArrayList<>();
        NotifierProvider notifier = cookie(LiveEventsCookie.class).getNotifierProvider();
        notifier.initialize(recorder(NotifierProvider.NotifierCallback.class, events));
        notifier.start();
        await(events, 8000, "fire");
        notifier.stop();
    }

    @Test
    public void alarmLocalIsASensorInput() {
        List<Object[]> events = new CopyOnWriteArrayList<>();
        // Built without any connection: pushEvent receives raw event strings, so only parsing and
        // mapping are exercised.
        DahuaNotifierProvider notifier = new DahuaNotifierProvider("127.0.0.1", 1, "u", "p", null);
        notifier.initialize(recorder(NotifierProvider.NotifierCallback.class, events));
        Date now = new Date();
        // a code the program does not know is passed over
        notifier.pushEvent("Code=NewFile;action=Start;index=0", now);
        notifier.pushEvent("Code=AlarmLocal;action=Start;index=2", now);
        // Only the first five recorded values of the first call are compared, so the ignored
        // NewFile event must have added no call; AlarmLocal with index 2 becomes a SENSOR source
        // numbered 2 with INPUT_START.
        assertEquals(Arrays.asList("fire", SourceType.SENSOR, 2, now, "INPUT_START"), Arrays.asList(events.get(0)).subList(0, 5));
    }

    @Test
    public void timelinePlaybackAndBackup() throws Exception {
        long now = System.currentTimeMillis();
        Map<Integer, List<StorageInterval>> recs = cookie(TimelineCookie.class).getStorageTimelineProvider()
                .getIntervals(new Date(now - 24 * 3600_000L), new Date(now));
        // One entry per channel, four in all, matching changeChannelsSize 4 in describes.
        assertEquals(4, recs.size());
        assertTrue(recs.get(3).size() > 16); // more than one page
        // One minute into channel 1's third interval, so playback starts inside a recording.
        Date at = new Date(recs.get(1).get(2).getStartDate().getTime() + 60_000);

        List<Object[]> frames = new CopyOnWriteArrayList<>();
        PlaybackVideoCookie2 pb = cookie(PlaybackVideoCookie2.class);
        VideoStreamProvider video = pb.getVideoStreamProvider(1);
        video.initialize(recorder(VideoStreamProvider.VideoStreamCallback.class, frames));
        video.start();
        PlaybackControlProvider control = pb.getPlaybackControlProvider();
        control.jump(at);
        control.play(4);
        Object[] f = await(frames, 5000, "dataReceived");
        assertTrue(video.decode((byte[]) f[1], new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB)));
        // The first playback frame's stamp must lie within 1 s of the jump target.
        assertEquals(at.getTime(), ((Date) f[2]).getTime(), 1000);
        video.stop();

        // Cleared so that index 0 is the first backup callback.
        frames.clear();
        // Backup of channel 2 covering the two seconds from at.
        VideoStreamProvider2 backup = cookie(BackupVideoCookie2.class).getVideoStreamProvider(2, at, new Date(at.getTime() + 2000));
        backup.initialize(recorder(VideoStreamProvider2.VideoStreamCallback2.class, frames));
        backup.start(new VideoStreamSettings());
        // The range is finite, so endOfStream must arrive; then the first recorded frame must be
        // stamped exactly at, and over 20 calls must have come for those two seconds.
        await(frames, 5000, "endOfStream");
        assertEquals(at, frames.get(0)[3]);
        assertTrue(frames.size() > 20);
    }
}
