/*
 * Checks that RtspStreamProvider, pointed at a local RtspServer stub, delivers frames that decode
 * to the picture the server drew and then reports the end of the stream, and that a wrong password
 * fires the lost signal without delivering any frames. The helper open builds and starts the
 * provider. Its callback fills the shared frames list and counts down ended. The lost latch is
 * passed as the provider's fourth constructor argument.
 */
package com.norteto.cms.plugin.rtsp.common;

import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.stubs.rtsp.RtspServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.*;

public class RtspStreamProviderTest {

    /**
     * Frames are added by the provider's callback and read by the test thread after the latch
     * opens, so a copy-on-write list lets both threads use it without locking.
     */
    private final List<byte[]> frames = new CopyOnWriteArrayList<>();
    private final CountDownLatch ended = new CountDownLatch(1);
    private final CountDownLatch lost = new CountDownLatch(1);

    private RtspStreamProvider open(RtspServer server, String password) {
        // The server is opened on port 0, so the URL takes its port from getPort().
        RtspStreamProvider p = new RtspStreamProvider("rtsp://127.0.0.1:" + server.getPort() + "/cam/playback?channel=1",
                "admin", password, lost::countDown);
        p.initialize(new VideoStreamProvider.VideoStreamCallback() {
            public void dataReceived(byte[] buffer, Date time) {
                frames.add(buffer);
            }

            public void videolossReceived(Date time) {
            }

            public void encryptedVideoReceived(byte[] buffer, Date time) {
            }

            public void endOfStream() {
                ended.countDown();
            }
        });
        p.start();
        return p;
    }

    /** A recorded stream of 12 pictures (red top half), Digest auth: every frame decodes, then the stream ends. */
    @Test
    public void playbackStreamDecodesToImagesAndEnds() throws Exception {
        try (RtspServer server = new RtspServer(0, "admin", "secret", 25, path -> (g, w, h, n) -> {
            g.setColor(Color.RED);
            g.fillRect(0, 0, w, h / 2);
            for (int x = 0; x < w; x += 4) { // detail below, so that frames need FU-A
                g.setColor(new Color(x * 7 % 256, n * 20 % 256, x % 256));
                g.fillRect(x, h / 2 + (x * 13 + n * 5) % (h / 2), 4, 20);
            }
            // The test expects twelve frames from this painter, so the count in this condition and
            // the assertion below must change together.
            return n < 12;
        })) {
            RtspStreamProvider p = open(server, "secret");
            // Waits at most 20 seconds for endOfStream.
            assertTrue(ended.await(20, TimeUnit.SECONDS));
            assertEquals(12, frames.size());
            assertEquals("h264", p.getCodecName());
            for (byte[] frame : frames) {
                BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
                assertTrue(p.decode(frame, img));
                // The point (80, 25) of a 160x120 image lies in the painted red top half, since 25
                // < 60; the loose thresholds allow for codec loss.
                Color c = new Color(img.getRGB(80, 25));
                assertTrue(c.toString(), c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60);
            }
            p.stop();
            // The count is still 1 even after stop(), so a normal end and stop never fire the lost
            // signal.
            assertEquals(1, lost.getCount());
        }
    }

    @Test
    public void wrongPasswordIsConnectionLost() throws Exception {
        try (RtspServer server = new RtspServer(0, "admin", "secret", 25, path -> RtspServer.clock(path))) {
            open(server, "wrong");
            // A rejected login must show up as the lost signal within 10 seconds, and no frame may
            // arrive before it.
            assertTrue(lost.await(10, TimeUnit.SECONDS));
            assertTrue(frames.isEmpty());
        }
    }
}
