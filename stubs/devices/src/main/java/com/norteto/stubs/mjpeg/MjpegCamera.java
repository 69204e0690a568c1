// Stand-in for an MJPEG network camera (the device of the 015_mjpeg plugin).
package com.norteto.stubs.mjpeg;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * An HTTP server on 127.0.0.1 that, behind Basic auth, answers any GET with
 * multipart/x-mixed-replace, one JPEG per part with Content-Length, 5 frames a second. Each frame
 * is drawn here: a clock, a moving bar and a frame counter.
 * <p>
 * Usage: {@code MjpegCamera <port> <user> <password>}; the stream is at {@code http://127.0.0.1:<port>/video.mjpg}.
 */
public final class MjpegCamera {

    private static final String BOUNDARY = "frame";
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;

    private long frames;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        if (args.length < 3) {
            System.err.println("usage: MjpegCamera <port> <user> <password>");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("MJPEG camera on http://127.0.0.1:" + args[0] + "/video.mjpg");
    }

    /** Starts the camera; stop it with {@code server.stop(0)}. */
    public static HttpServer start(int port, final String user, final String password) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        MjpegCamera camera = new MjpegCamera();
        server.createContext("/", camera::serve).setAuthenticator(new BasicAuthenticator("camera") {
            @Override
            public boolean checkCredentials(String u, String p) {
                return user.equals(u) && password.equals(p);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private void serve(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY);
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            while (true) {
                byte[] jpeg = frame();
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
                        + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException gone) {
            // the client went away or the server stops
        } finally {
            ex.close();
        }
    }

    private byte[] frame() throws IOException {
        long n;
        synchronized (this) {
            n = ++frames;
        }
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(20, 40, 90));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color.ORANGE);
        g.fillRect((int) (n * 8 % WIDTH), HEIGHT - 30, 40, 20);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 36));
        g.drawString(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")), 70, 110);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 16));
        g.drawString("frame " + n, 110, 150);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", bytes);
        return bytes.toByteArray();
    }
}
