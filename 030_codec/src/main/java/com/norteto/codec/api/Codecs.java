/*
 * Builds one Decoder per stream by codec name and draws each decoded picture into a caller's
 * BufferedImage, scaled to that image's size. Each decoder reports failure by returning false
 * rather than throwing, so a bad packet only loses that picture.
 */
package com.norteto.codec.api;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.scale.AWTUtil;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Decoders by codec name: "h264" (Annex-B frames, JCodec) and "mjpeg"/"jpeg" (ImageIO). Other names
 * get a decoder that never yields a picture.
 */
public final class Codecs {

    private Codecs() {
    }

    public static Decoder newDecoder(String codecName) {
        // Matching ignores case, and null falls through to the default branch.
        switch (codecName == null ? "" : codecName.toLowerCase(Locale.ROOT)) {
            case "h264":
                return new H264();
            case "mjpeg":
            case "jpeg":
                return new Jpeg();
            default:
                return new Decoder() {
                    public boolean consumePacket(byte[] packet, BufferedImage dst) {
                        return false;
                    }

                    public void dispose() {
                    }
                };
        }
    }

    static boolean draw(Image img, BufferedImage dst) {
        if (img == null) {
            return false;
        }
        Graphics2D g = dst.createGraphics();
        // Bilinear interpolation smooths the scaling from the stream's size to dst's size, which
        // may differ.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, dst.getWidth(), dst.getHeight(), null);
        g.dispose();
        return true;
    }

    private static final class H264 implements Decoder {

        private final H264Decoder decoder = new H264Decoder();
        /**
         * Planes reused for every frame; null until sizing has succeeded on some packet.
         */
        private byte[][] buffer;

        @Override
        public boolean consumePacket(byte[] packet, BufferedImage dst) {
            try {
                if (buffer == null) {
                    // Sized from the first SPS seen; packets before it cannot be decoded.
                    Size size = decoder.getCodecMeta(ByteBuffer.wrap(packet)).getSize();
                    // Dimensions are rounded up to a multiple of 16: a height of 1080 becomes
                    // (1080 + 15) & ~15 = 1088.
                    buffer = Picture.create((size.getWidth() + 15) & ~15, (size.getHeight() + 15) & ~15,
                            org.jcodec.common.model.ColorSpace.YUV420J).getData();
                }
                Picture pic = decoder.decodeFrame(ByteBuffer.wrap(packet), buffer);
                return pic != null && draw(AWTUtil.toBufferedImage(pic), dst);
            } catch (RuntimeException ex) {
                return false;
            }
        }

        @Override
        public void dispose() {
            // JCodec's decoder keeps a private thread pool with no way to end it but this.
            try {
                java.lang.reflect.Field tp = H264Decoder.class.getDeclaredField("tp");
                tp.setAccessible(true);
                java.util.concurrent.ExecutorService pool = (java.util.concurrent.ExecutorService) tp.get(decoder);
                if (pool != null) {
                    // shutdown lets tasks already running finish and accepts no new ones.
                    pool.shutdown();
                }
            } catch (ReflectiveOperationException | RuntimeException ex) {
                // left to the garbage collector
            }
            // A later packet would size a new buffer from its own metadata.
            buffer = null;
        }
    }

    private static final class Jpeg implements Decoder {

        @Override
        public boolean consumePacket(byte[] packet, BufferedImage dst) {
            try {
                // ImageIO.read returns null for data no reader recognises, and draw turns that
                // into false.
                return draw(ImageIO.read(new ByteArrayInputStream(packet)), dst);
            } catch (IOException | RuntimeException ex) {
                return false;
            }
        }

        @Override
        public void dispose() {
        }
    }
}
