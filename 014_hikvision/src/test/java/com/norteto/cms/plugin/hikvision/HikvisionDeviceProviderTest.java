/*
 * Tests the Hikvision plugin through the public Device API, as the program uses it, against a
 * local HikvisionDevice that connect(zeroChannel) creates for each test. Devices.newDevice builds
 * the device from hikvision-type settings, and the tests then use its channels, PTZ, output
 * control, notifier, storage timeline and playback control. firstFrame subscribes to a stream,
 * starts it, waits up to 20 s for a non-empty H.264 frame and stops it, while await polls a
 * condition for about 20 s. tearDown disconnects the device and closes the HikvisionDevice after
 * every test.
 */
package com.norteto.cms.plugin.hikvision;

import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.Devices;
import com.norteto.cms.device.api.DomeControl;
import com.norteto.cms.device.api.Output;
import com.norteto.cms.device.api.PlaybackControl;
import com.norteto.cms.device.api.StorageInterval;
import com.norteto.cms.device.api.VideoStream;
import com.norteto.cms.device.api.VideoStreamListener;
import com.norteto.cms.device.spi.OutputControlCookie;
import com.norteto.cms.plugin.hikvision.protocol.Authentication;
import com.norteto.cms.plugin.hikvision.protocol.HttpRequestEncoder;
import com.norteto.stubs.hikvision.HikvisionDevice;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/** The plugin's job against the stand-in recorder, through the device model as the program uses it. */
public class HikvisionDeviceProviderTest {

    /**
     * Set by connect and released in tearDown; the null checks cover a test that fails before
     * connect has assigned them.
     */
    private HikvisionDevice standIn;
    private Device device;

    @After
    public void tearDown() throws IOException {
        if (device != null) device.disconnect();
        if (standIn != null) standIn.close();
    }

    @Test
    public void connectsDescribesStreamsControlsAndReports() throws Exception {
        connect(true);
        Channel ch1 = device.getChannels().get(0);
        assertEquals(Arrays.asList("Camera 1", "Camera 2"),
                Arrays.asList(ch1.getRemoteName(), device.getChannels().get(1).getRemoteName()));
        assertEquals("Input 2", device.getSensors().get(1).getRemoteName());
        assertEquals("Relay 1", device.getOutput("1").getRemoteName());
        assertNotNull("live frame", firstFrame(ch1.getLiveVideoStream()));

        ch1.getDomeControl().zoom(DomeControl.Sign.PLUS);
        // One zoom PLUS must send "zoom 50" and then "zoom 0" to channel 1, a start followed by a
        // stop.
        assertEquals(Arrays.asList("channel 1 zoom 50", "channel 1 zoom 0"), standIn.getPtzCommands());

        device.getLookup().lookup(OutputControlCookie.class).getOutputControlProvider("1").doAction(Output.Action.DO_CLOSE);
        // The status arrives asynchronously after the action, so the test polls for it.
        await(() -> device.getOutput("1").getStatus() == Output.Status.CLOSED);

        Set<String> events = ConcurrentHashMap.newKeySet();
        device.getNotifier().addNotifierListener(e -> events.add(e.getType()));
        await(() -> events.containsAll(Arrays.asList("MOTION_START", "INPUT_START")));

        Date now = new Date();
        // Asks channel 0's timeline for the last three hours.
        List<StorageInterval> rec = device.getStorageTimeline().getIntervals(0, new Date(now.getTime() - 3 * 3600_000), now);
        StorageInterval previous = rec.get(rec.size() - 2);
        // The next-to-last interval must last exactly 40 minutes, 2,400,000 ms.
        assertEquals(40 * 60_000, previous.getEndDate().getTime() - previous.getStartDate().getTime());

        // 600,000 ms puts the jump ten minutes into that interval.
        Date at = new Date(previous.getStartDate().getTime() + 600_000);
        PlaybackControl pc = device.getPlaybackControl();
        pc.jump(at);
        pc.play();
        assertEquals(at, firstFrame(ch1.getStorageChannel().getLiveVideoStream()));
    }

    @Test
    public void rtspPlaybackStartsAtTheJumpDate() throws Exception {
        // With zeroChannel false the first frame only needs to land within 10 s of the jump
        // target, not exactly on it as in the other tests.
        connect(false);
        Date at = previousHourPastTen();
        device.getPlaybackControl().jump(at);
        device.getPlaybackControl().play();
        Date first = firstFrame(device.getChannels().get(0).getStorageChannel().getLiveVideoStream());
        assertNotNull("playback frame", first);
        assertTrue(first + " from " + at, Math.abs(first.getTime() - at.getTime()) < 10_000);
    }

    @Test
    public void playbackPlaysAfterAReconnectSwapsItsControl() throws Exception {
        connect(true);
        Date at = previousHourPastTen();
        device.getPlaybackControl().jump(at);
        device.getPlaybackControl().play();
        // Calling connect() again on the connected device reconnects it; jumping and playing must
        // then still deliver frames at the jump date.
        assertEquals(Device.Status.SUCCESS, device.connect());
        device.getPlaybackControl().jump(at);
        assertEquals(at, firstFrame(device.getChannels().get(0).getStorageChannel().getLiveVideoStream()));
    }

    @Test
    public void digestIsAnsweredWhenBasicIsOfferedFirst() throws Exception {
        // Basic is offered before Digest; init with Type.DIGEST must answer the Digest challenge
        // and echo its opaque value.
        Authentication digest = Authentication.init(Authentication.Type.DIGEST, Arrays.asList("Basic realm=\"r\"",
                "Digest realm=\"r\", nonce=\"n\", qop=\"auth\", opaque=\"o\""));
        String answer = digest.authenticate(new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/ISAPI"), "admin", "12345");
        assertTrue(answer, answer.startsWith("Digest ") && answer.contains("opaque=\"o\""));

        // the playback request itself carries no password before the challenge
        EncoderEmbedder<HttpRequest> encoder = new EncoderEmbedder<>(
                new HttpRequestEncoder(new HikvisionSessionProvider("127.0.0.1", 80, "admin", "12345")));
        // EncoderEmbedder runs the encoder without a network; encoding an empty command yields the
        // HttpRequest returned by poll.
        encoder.offer(new HttpRequestEncoder.HttpRequestCommand(ChannelBuffers.EMPTY_BUFFER));
        assertNull(encoder.poll().getHeader(HttpHeaders.Names.AUTHORIZATION));
    }

    /**
     * Starts a new HikvisionDevice and points a hikvision-type device at its web port on loopback
     * with admin credentials; the connect must return SUCCESS.
     */
    private void connect(boolean zeroChannel) throws IOException {
        standIn = new HikvisionDevice(0, 0, "admin", "12345", 2, 2, 2, zeroChannel, 1, 1);
        Map<String, String> settings = new HashMap<>();
        settings.put("type", "hikvision");
        settings.put("address", "127.0.0.1");
        settings.put("webport", String.valueOf(standIn.getWebPort()));
        settings.put("username", "admin");
        settings.put("password", "12345");
        device = Devices.newDevice(settings, null);
        assertEquals(Device.Status.SUCCESS, device.connect());
    }

    private static Date previousHourPastTen() {
        // Truncating to the hour and subtracting 50 minutes gives ten past the previous hour: at
        // 14:37, truncation gives 14:00, and minus 50 minutes gives 13:10.
        LocalDateTime t = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS).minusMinutes(50);
        return Date.from(t.atZone(ZoneId.systemDefault()).toInstant());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 checks 200 ms apart (about 20 s), then one more check so a timeout fails on
        // the final state.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(200);
        assertTrue(condition.getAsBoolean());
    }

    /** Timestamp of the first H.264 frame (now if the stream gives none), null if none comes in 20 s. */
    private static Date firstFrame(VideoStream stream) throws InterruptedException {
        BlockingQueue<Date> frames = new LinkedBlockingQueue<>();
        stream.addVideoStreamListener(new VideoStreamListener() {
            @Override
            public void dataReceived(ByteBuffer data, String codec, Date timestamp) {
                // Only non-empty H.264 data counts; a missing timestamp is replaced by the time of
                // arrival.
                if ("h264".equals(codec) && data.remaining() > 0) frames.offer(timestamp == null ? new Date() : timestamp);
            }

            @Override
            public void videolossReceived(Date timestamp) {
            }

            @Override
            public void encryptedVideoReceived(ByteBuffer data, String codec, Date timestamp) {
            }

            @Override
            public void streamStart() {
            }

            @Override
            public void streamStop() {
            }

            @Override
            public void endOfStream() {
            }
        });
        stream.start();
        try {
            // stop runs in finally, so the stream is stopped even when the wait is interrupted.
            return frames.poll(20, TimeUnit.SECONDS);
        } finally {
            stream.stop();
        }
    }
}
