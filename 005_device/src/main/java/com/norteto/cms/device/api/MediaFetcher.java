/*
 * Reads an image from a media provider by reference and always closes the stream it opened.
 */
package com.norteto.cms.device.api;

import com.norteto.cms.device.spi.MediaProvider;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Convenience class to fetch media. Owns the passed in implementation but does
 * not close it.
 *
 */
public final class MediaFetcher {

    private final MediaProvider impl;

    public MediaFetcher(MediaProvider impl) {
        if (impl == null) {
            throw new NullPointerException();
        }
        this.impl = impl;
    }

    public BufferedImage fetchImage(String mediaRef) throws IOException {
        if (mediaRef == null) {
            throw new NullPointerException();
        }
        InputStream stream = null;
        try {
            stream = impl.fetchMedia(mediaRef);
            // A provider that returns no stream is reported as an I/O failure instead of a null
            // image.
            if (stream == null) {
                throw new IOException("null stream retrieved");
            }
            // ImageIO.read returns null rather than throwing when no reader recognizes the data,
            // so callers can get a null image.
            return ImageIO.read(stream);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }
}
