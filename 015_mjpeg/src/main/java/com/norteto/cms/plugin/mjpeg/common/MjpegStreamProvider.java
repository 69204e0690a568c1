/*
 * Streams MJPEG on one daemon thread per start. The thread opens the URL, checks for a 200
 * multipart answer, then loops reading parts and handing each body, with its arrival time, to the
 * callback. The volatile thread field acts as a token: start sets it, and stop clears it and
 * disconnects the current connection to unblock a read. The streaming thread delivers frames or
 * reports a loss only while the field still points at itself. After a loss the field is cleared,
 * so a later start can open a new stream.
 */
package com.norteto.cms.plugin.mjpeg.common;

import com.norteto.cms.device.spi.ConnectionListener;
import com.norteto.cms.device.spi.VideoStreamProvider;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Date;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Live video from an MJPEG URL: one HTTP GET (Basic or Digest auth) answered with
 * multipart/x-mixed-replace, each part one JPEG handed to the callback. A transport error while
 * streaming is reported to the listener as a lost connection.
 */
public class MjpegStreamProvider implements VideoStreamProvider {

    private static final Logger log = LoggerFactory.getLogger(MjpegStreamProvider.class);

    private final String url;
    private final String username;
    private final String password;
    private final ConnectionListener listener;
    private VideoStreamCallback callback;
    private volatile Thread thread;
    private volatile HttpURLConnection connection;

    public MjpegStreamProvider(String url, String username, String password, ConnectionListener listener) {
        this.url = url;
        this.username = username;
        this.password = password;
        this.listener = listener;
    }

    @Override
    public void initialize(VideoStreamCallback callback) {
        this.callback = callback;
    }

    @Override
    public String getCodecName() {
        return MJPEG;
    }

    @Override
    public void setPreferredResolution(int width, int height) {
        // one URL, one size
    }

    @Override
    public synchronized void start() {
        // Only one streaming thread runs at a time; a start while it runs does nothing.
        if (thread != null) return;
        thread = new Thread(this::stream, "MjpegStreamProvider " + url);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public synchronized void stop() {
        // Clearing the token first makes the reading thread treat the coming read failure as a
        // stop, not as a lost connection.
        thread = null;
        HttpURLConnection c = connection;
        if (c != null) c.disconnect(); // unblocks the reading thread
    }

    @Override
    public boolean decode(byte[] data, BufferedImage dst) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            // ImageIO returns null for data it cannot read as an image.
            if (img == null) return false;
            Graphics2D g = dst.createGraphics();
            // The image is scaled to fill dst, whatever its own size.
            g.drawImage(img, 0, 0, dst.getWidth(), dst.getHeight(), null);
            g.dispose();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    private void stream() {
        Thread me = Thread.currentThread();
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // The connection is published before the token check. A stop racing with this point
            // either sees the connection and disconnects it, or is seen by the check.
            connection = c;
            if (thread != me) return;
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            if (username != null && !username.isEmpty()) {
                // A null password becomes an empty one, and the authenticator is set on this
                // connection only.
                final char[] pass = password == null ? new char[0] : password.toCharArray();
                c.setAuthenticator(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(username, pass);
                    }
                });
            }
            int code = c.getResponseCode();
            String type = c.getContentType();
            // Anything other than a 200 multipart answer goes through the catch below, like a lost
            // stream.
            if (code != HttpURLConnection.HTTP_OK || type == null || !type.toLowerCase().startsWith("multipart/")) {
                throw new IOException("HTTP " + code + " " + type);
            }
            InputStream in = new BufferedInputStream(c.getInputStream());
            while (thread == me) {
                byte[] jpeg = readPart(in);
                // A part read just as stop runs is dropped rather than delivered.
                if (thread == me) callback.dataReceived(jpeg, new Date());
            }
        } catch (IOException | RuntimeException ex) {
            // Errors after a stop are silent; only the current thread clears the token and reports
            // the loss.
            if (thread == me) {
                thread = null;
                log.info("MJPEG stream {} lost: {}", url, ex.toString());
                if (listener != null) listener.connectionLost();
            }
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Skips to the next boundary line, reads the part headers and returns the part body. */
    static byte[] readPart(InputStream in) throws IOException {
        String line;
        do {
            line = readLine(in);
        } while (!line.startsWith("--"));
        int length = -1;
        while (!(line = readLine(in)).isEmpty()) {
            if (line.toLowerCase().startsWith("content-length:")) {
                // The header name is 15 characters long, so the rest is the value. A non-numeric
                // value throws NumberFormatException, which stream handles as a loss.
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        if (length >= 0) {
            byte[] buf = new byte[length];
            int n = 0;
            while (n < length) {
                int r = in.read(buf, n, length - n);
                if (r < 0) throw new EOFException();
                n += r;
            }
            return buf;
        }
        // no Content-Length: the JPEG ends with its EOI marker FF D9
        ByteArrayOutputStream out = new ByteArrayOutputStream(65536);
        int prev = 0;
        int b;
        while ((b = in.read()) >= 0) {
            out.write(b);
            // Example: for the bytes FF D8 … FF D9, the part ends right after D9, and the returned
            // array includes both marker bytes.
            if (prev == 0xFF && b == 0xD9) return out.toByteArray();
            prev = b;
        }
        throw new EOFException();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) throw new EOFException();
            // Each byte becomes one char and carriage returns are dropped, so both CRLF and a bare
            // LF end a line.
            if (b != '\r') sb.append((char) b);
        }
        return sb.toString();
    }
}
