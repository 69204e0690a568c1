/*
 * Keeps media snapshots under a local directory named by a system property and reads them back by
 * relative path. Both saveMedia variants wrap their write in a Saver and pass it to save. save
 * cleans the name, picks an hourly subdirectory, reserves a free destination under the lock,
 * creates the directories and then runs the saver. When the property is unset or does not name a
 * directory, saves return null and fetchMedia throws.
 */
package com.norteto.cms.device.snapshotdownloader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapshotDownloader {

    private static interface Saver {
        public void save(Path dest) throws Exception;
    }

    private static final Logger log = LoggerFactory.getLogger(SnapshotDownloader.class);

    private final Path snapshotDir;
    /**
     * Destinations reserved by saves still in progress, so two threads picking the same name
     * before either file exists get different files; save removes its entry in its finally block.
     */
    private final Set<Path> destinations = new HashSet<>();

    /**
     * Reads the property once; snapshotDir stays null when the property is missing or not a
     * directory, which turns every operation off.
     */
    private SnapshotDownloader() {
        String path = System.getProperty("com.norteto.cms.localsnapshotpath");
        if (path != null) {
            Path p = Paths.get(path).normalize();
            if (Files.isDirectory(p)) {
                log.info("local snapshot directory: {}", p);
                snapshotDir = p;
                return;
            } else {
                log.warn("{} is not a directory", path);
            }
        }

        snapshotDir = null;
    }

    public static SnapshotDownloader getInstance() {
        return SnapshotDownloaderHolder.INSTANCE;
    }

    public boolean isEnabled() {
        return snapshotDir != null;
    }

    public String saveMedia(URL url, Date date) {
        try {
            Saver saver = new Saver() {
                @Override
                public void save(Path dest) throws IOException, URISyntaxException {
                    try {
                        // Paths.get throws FileSystemNotFoundException for a scheme with no
                        // installed file system provider, such as http, which sends the URL to the
                        // copy branch instead of linking it.
                        Path src = Paths.get(url.toURI());
                        // A missing source is only logged, so the link may be dangling.
                        if (!Files.exists(src)) {
                            log.warn("{} does not exist", src);
                        }
                        log.debug("creating link {} -> {}", src, dest);
                        Files.createSymbolicLink(dest, src);
                    } catch (FileSystemNotFoundException e) {
                        log.debug("{} is not a local file", url);
                        log.debug("saving {} -> {}", url, dest);
                        FileUtils.copyURLToFile(url, dest.toFile());
                    }
                }
            };
            String filename = getFilename(url);
            if (filename == null) {
                log.warn("invalid url: {}", url);
                return null;
            }
            return save(filename, url.toString(), date, saver);
        } catch (UnsupportedEncodingException e) {
            log.warn("invalid url: {}", url);
            return null;
        }
    }

    public String saveMedia(final byte[] mediaData, final String filename, Date date) {
        Saver saver = new Saver() {
            @Override
            public void save(Path dest) throws IOException {
                Files.write(dest, mediaData);
            }
        };
        return save(filename, "incoming data (" + filename + ")", date, saver);
    }

    private String save(String path, String description, Date date, Saver saver) {
        if (!isEnabled()) {
            log.debug("snapshot downloader not enabled, impossible to save {}", description);
            return null;
        }

        Path dest = null;
        try {
            // Any character outside the allowed set becomes '_', so "my photo.jpg" becomes
            // "my_photo.jpg" and path separators cannot add directories.
            String name = path.replaceAll("[^a-zA-Z0-9-_.]", "_");

            // Gives one directory per hour, four levels deep, formatted in the default time zone.
            Path dir = Paths.get(new SimpleDateFormat("yyyy/MM/dd/HH").format(date));

            Path relPath;
            synchronized (this) {
                // Tries the name first and then numbered variants up to Short.MAX_VALUE (32767):
                // if "a.jpg" is taken, "a_1.jpg" and then "a_2.jpg"; a name without an extension
                // such as "log" becomes "log_1".
                for (int i = 0; ; ++i) {
                    final String candidate;
                    if (i == 0) {
                        candidate = name;
                    } else if (i <= Short.MAX_VALUE) {
                        assert i > 0;
                        String basename = FilenameUtils.getBaseName(name);
                        String ext = FilenameUtils.getExtension(name);
                        candidate = basename + "_" + i + (ext.isEmpty() ? "" : ("." + ext));
                    } else {
                        throw new RuntimeException("too many files with name similar to " + name);
                    }
                    relPath = dir.resolve(candidate);
                    dest = snapshotDir.resolve(relPath);
                    // NOFOLLOW_LINKS makes a dangling symlink left by the URL saver still count as
                    // taken.
                    if (!Files.exists(dest, LinkOption.NOFOLLOW_LINKS) && !destinations.contains(dest)) {
                        destinations.add(dest);
                        break;
                    }
                }
            }

            // A destination outside snapshotDir throws, and the catch below turns that into a null
            // result.
            if (!dest.startsWith(snapshotDir)) {
                log.error("unexpected snapshot destrination: {}", dest);
                throw new AccessDeniedException(dest.toString());
            }

            Path destDir = snapshotDir.resolve(dir);
            if (!Files.isDirectory(destDir)) {
                Files.createDirectories(destDir);
            }

            // Runs outside the lock so a slow copy doesn't block other saves; the entry in
            // destinations holds the name in the meantime.
            saver.save(dest);

            return relPath.toString();
        } catch (Exception e) {
            log.warn("error saving " + description, e);
        } finally {
            // Frees the reservation whether the save worked or failed; once written, the file
            // itself keeps the name taken.
            synchronized (this) {
                destinations.remove(dest);
            }
        }

        return null;
    }

    /**
     *
     * @param url
     * @return the url filename decoded, or null if the url path has no filename
     * @throws UnsupportedEncodingException decoding filename fails
     */
    private static String getFilename(URL url) throws UnsupportedEncodingException {
        // Uses the last path segment, so "/img/a%20b.jpg" gives "a b.jpg"; the path "/" has no
        // file name and gives null.
        Path fileName = Paths.get(url.getPath()).normalize().getFileName();
        return fileName == null ? null : URLDecoder.decode(fileName.toString(), "UTF-8");
    }

    public InputStream fetchMedia(String relpath) throws IOException {
        if (!isEnabled()) {
            throw new IllegalStateException("not enabled");
        }
        // Normalizing before the startsWith check keeps ".." segments from reaching outside
        // snapshotDir; the caller must close the returned stream.
        Path path = snapshotDir.resolve(relpath).normalize();
        if (!Files.isRegularFile(path) || !path.startsWith(snapshotDir)) {
            throw new FileNotFoundException(relpath);
        }
        return Files.newInputStream(path);
    }

    /**
     * The holder class creates the instance on the first getInstance call, and the JVM makes that
     * initialization thread-safe.
     */
    private static class SnapshotDownloaderHolder {

        private static final SnapshotDownloader INSTANCE = new SnapshotDownloader();
    }
}
