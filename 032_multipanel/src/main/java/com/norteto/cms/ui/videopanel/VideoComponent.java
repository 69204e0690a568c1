/*
 * Decodes the packets of one VideoStream into images at the component's current size and paints
 * the latest one scaled to fill the black background. The inner listener runs on the stream's
 * thread. It keeps a decoder per codec name and decodes into a back image, then swaps it with the
 * shown image and requests a repaint. When the source is a Channel, a change listener restarts the
 * stream once the channel's device goes from disconnected to connected. setVideoStreamProvider
 * stops the previous stream and channel before taking the new one.
 */
package com.norteto.cms.ui.videopanel;

import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.VideoStream;
import com.norteto.cms.device.api.VideoStreamAdapter;
import com.norteto.codec.api.Codecs;
import com.norteto.codec.api.Decoder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

/** Shows a video stream, decoding each frame to the component's size. */
public class VideoComponent extends JComponent {

    private final Listener listener = new Listener();
    private VideoStream stream;
    /**
     * Volatile because it is cleared by stop() and read by the change listener.
     */
    private volatile Channel channel;
    private boolean connected;
    /**
     * Written by the listener on the stream's thread and read in paintComponent on the Swing
     * thread, hence volatile.
     */
    private volatile BufferedImage image;
    /** A live stream is started again when the channel's device comes back after a drop. */
    private final ChangeListener reconnect = e -> {
        final Channel c = channel;
        if (c == null) {
            return;
        }
        final boolean now = c.getParent().isConnected();
        // Only a false to true change restarts the stream; further change events while connected
        // do nothing.
        if (now && !connected) {
            stream.stop();
            stream.start();
        }
        connected = now;
    };

    public VideoComponent() {
        setOpaque(true);
        setBackground(Color.BLACK);
    }

    /** Starts showing {@code stream}; {@code source} is the Channel or StorageChannel behind it. */
    public void setVideoStreamProvider(VideoStream stream, Object source) {
        stop();
        this.stream = stream;
        stream.addVideoStreamListener(listener);
        stream.start();
        if (source instanceof Channel) {
            channel = (Channel) source;
            // Seeded from the current state, so a change event that arrives while the device is
            // already connected does not restart the fresh stream.
            connected = channel.getParent().isConnected();
            channel.addChangeListener(reconnect);
        }
    }

    public void stop() {
        if (channel != null) {
            channel.removeChangeListener(reconnect);
            channel = null;
        }
        if (stream != null) {
            stream.stop();
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        final BufferedImage img = image;
        if (img != null) {
            g.drawImage(img, 0, 0, getWidth(), getHeight(), null);
        }
    }

    /** Runs on the stream's event thread. */
    private final class Listener extends VideoStreamAdapter {

        private Decoder decoder;
        private String codec;
        private BufferedImage back;

        @Override
        public void dataReceived(ByteBuffer data, String codec, Date timestamp) {
            final int w = getWidth(), h = getHeight();
            // A new decoder is made on the first packet and whenever the codec name changes, and
            // streamStop disposes of the old one first.
            if (decoder == null || !codec.equals(this.codec)) {
                streamStop();
                decoder = Codecs.newDecoder(codec);
                this.codec = codec;
            }
            final byte[] packet = new byte[data.remaining()];
            data.get(packet);
            // BufferedImage needs positive sizes, so a component that is not laid out yet (0x0)
            // decodes into a 1x1 image; a resize reallocates the buffer.
            if (back == null || back.getWidth() != Math.max(w, 1) || back.getHeight() != Math.max(h, 1)) {
                back = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
            }
            // Double buffering: the decoded picture becomes the shown image and the old shown
            // image becomes the next target. The first swap leaves back null, so the check above
            // allocates a new one.
            if (decoder.consumePacket(packet, back)) {
                final BufferedImage shown = image;
                image = back;
                back = shown;
                repaint();
            }
        }

        @Override
        public void streamStop() {
            if (decoder != null) {
                decoder.dispose();
                decoder = null;
            }
        }
    }
}
