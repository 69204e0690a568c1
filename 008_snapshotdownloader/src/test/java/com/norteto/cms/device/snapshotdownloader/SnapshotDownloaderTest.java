/*
 * Points the snapshot store at a fresh directory and saves two snapshots under the same name and
 * time. It then checks that they get different keys, that the second reads back its own byte, and
 * that a relative path leading out of the store is refused.
 */
package com.norteto.cms.device.snapshotdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.Test;

public class SnapshotDownloaderTest {

    @Test
    public void snapshotsWithOneNameAreKeptApartAndReadBackInsideTheStoreOnly() throws Exception {
        Path dir = Files.createTempDirectory("snaps");
        // This file sits one level above the store, which is where the ../ lookup below would
        // reach.
        Files.write(dir.resolve("secret.txt"), new byte[]{9});
        // The store directory comes from this property, which is set before getInstance is called.
        System.setProperty("com.norteto.cms.localsnapshotpath", Files.createDirectory(dir.resolve("store")).toString());
        SnapshotDownloader store = SnapshotDownloader.getInstance();
        Date now = new Date();
        String first = store.saveMedia(new byte[]{1}, "cam 1.jpg", now);
        String second = store.saveMedia(new byte[]{2}, "cam 1.jpg", now);
        assertNotEquals(first, second);
        assertArrayEquals(new byte[]{2}, store.fetchMedia(second).readAllBytes());
        // fetchMedia must throw FileNotFoundException; if it returns any stream, the test fails.
        try {
            store.fetchMedia("../secret.txt");
            throw new AssertionError("read outside the store");
        } catch (FileNotFoundException expected) {
        }
    }
}
