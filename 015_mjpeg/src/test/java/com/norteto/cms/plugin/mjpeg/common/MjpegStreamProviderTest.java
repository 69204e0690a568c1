/*
 * Runs MjpegStreamProvider against a local MJPEG camera server and checks two outcomes. With the
 * right password, frames reach the callback and decode until the server stops, and then the
 * lost-connection callback fires. With a wrong password, that callback fires while no frame has
 * arrived. The provider helper wires the shared queue and latch into each provider.
 */
package com.norteto.cms.plugin.mjpeg.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.stubs.mjpeg.MjpegCamera;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MjpegStreamProviderTest {

    /**
     * JUnit builds a new test instance for each test method, so this queue and the one-count latch
     * start empty and unreleased in every test. dataReceived fills the queue, and the provider's
     * lost-connection callback releases the latch.
     */
    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    private final CountDownLatch lost = new CountDownLatch(1);

    private MjpegStreamProvider provider(HttpServer camera, String password) {
        // Uses the port the camera server actually bound, read back from its address, so the
        // provider and the server agree.
        String url = "http://127.0.0.1:" + camera.getAddress().getPort() + "/video.mjpg";
        MjpegStreamProvider p = new MjpegStreamProvider(url, "admin", password, lost::countDown);
        p.initialize(new VideoStreamProvider.VideoStreamCallback() {
            @Override public void dataReceived(byte[] buffer, Date time) { frames.add(buffer); }
            @Override public void videolossReceived(Date time) { }
            @Override public void encryptedVideoReceived(byte[] buffer, Date time) { }
            @Override public void endOfStream() { }
        });
        return p;
    }

    @Test
    public void framesDecodeUntilTheCameraGoesAway() throws Exception {
        HttpServer camera = MjpegCamera.start(0, "admin", "admin");
        MjpegStreamProvider p = provider(camera, "admin");
        p.start();
        for (int i = 0; i < 3; i++) {
            byte[] jpeg = frames.poll(10, TimeUnit.SECONDS);
            assertNotNull(jpeg);
            assertTrue(p.decode(jpeg, new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB)));
        }
        camera.stop(0);
        assertTrue(lost.await(15, TimeUnit.SECONDS));
    }

    @Test
    public void wrongPasswordIsALostConnectionWithoutFrames() throws Exception {
        HttpServer camera = MjpegCamera.start(0, "admin", "admin");
        try {
            provider(camera, "wrong").start();
            assertTrue(lost.await(15, TimeUnit.SECONDS));
            assertEquals(0, frames.size());
        } finally {
            camera.stop(0);
        }
    }
}
