/*
 * Checks that cancelling a download while the provider is still inside getInputStream ends with
 * the provider's stream closed and no target file left. The provider counts down the opening
 * latch, then blocks on a latch nobody counts down until the cancel interrupts it, and returns a
 * 16-byte stream whose close counts down the closed latch. The test waits for opening, cancels,
 * and gives the close ten seconds.
 */
package com.norteto.cms.device.api;

import com.norteto.cms.device.spi.EventDownloadProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import org.junit.Test;

/** A download cancelled while the provider still opens its stream. */
public class EventDownloaderTest {

    /**
     * The 20 s limit ends the test if the provider is never interrupted and stays blocked.
     */
    @Test(timeout = 20000)
    public void cancelWhileOpeningClosesTheStream() throws Exception {
        CountDownLatch opening = new CountDownLatch(1), closed = new CountDownLatch(1);
        File file = File.createTempFile("event", ".avi");
        // Deleted so that a file existing afterwards could only have been written by the
        // downloader.
        file.delete();
        EventDownloader downloader = new EventDownloader(new EventDownloadProvider() {
            public String getFileExtension() { return "avi"; }
            public Count getCount(Map<String, String> parameters) { return new Count(1, 1); }
            public InputStreamAndLength getInputStream(Map<String, String> parameters) {
                opening.countDown();
                try {
                    new CountDownLatch(1).await(); // until the cancel interrupts the download
                } catch (InterruptedException cancelled) {
                }
                return new InputStreamAndLength(new ByteArrayInputStream(new byte[16]) {
                    @Override public void close() { closed.countDown(); }
                }, 16);
            }
        });
        EventDownloader.Cancellable download = downloader.startDownload(Collections.emptyMap(), file,
                new EventDownloader.EventDownloaderCallback() {
                    public void setPresumedLength(long length) { }
                    public void setCurrentByteCount(long count) { }
                    public void done(boolean cancelled, Exception error) { }
                });
        // Ensures the cancel hits while the stream is being opened, not before the download
        // starts.
        opening.await();
        download.cancel();
        assertTrue("stream closed", closed.await(10, TimeUnit.SECONDS));
        assertFalse(file.exists());
    }
}
