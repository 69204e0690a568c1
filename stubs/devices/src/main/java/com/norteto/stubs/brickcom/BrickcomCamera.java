// Stand-in for a Brickcom network camera (the device of the 011_brickom plugin): HTTP check with Basic
// auth on port 80, RTSP live at /channel1 on port 554, the "WIPCF" UDP discovery reply.
package com.norteto.stubs.brickcom;

import com.norteto.stubs.rtsp.RtspServer;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * A Brickcom camera on 127.0.0.1 with the ports the plugin has fixed (80 and 554, so it runs as
 * root): any HTTP request with the right Basic credentials gets 200 and a short page, else 401; RTSP
 * live at {@code rtsp://127.0.0.1/channel1}; a 72-byte "WIPCF" probe (byte 16 = 0x6E) on
 * 234.2.2.9:14675 (joined on the loopback device) is answered to the group with the model name at
 * byte 18, {@code MyIP=127.0.0.1} at byte 66 and the camera name at byte 322.
 * <p>
 * Usage: {@code BrickcomCamera <user> <password>}.
 */
public final class BrickcomCamera implements Closeable {

    public static final String GROUP = "234.2.2.9";
    public static final int DISCOVERY_PORT = 14675;

    public String model = "CB-100";
    public String name = "Brickcom stand-in";
    private final HttpServer http;
    private final RtspServer rtsp;
    private MulticastSocket discovery;
    private int checks;

    public BrickcomCamera(String user, String password) throws IOException {
        rtsp = new RtspServer(554, user, password, 5, path -> path.equals("/channel1") ? RtspServer.clock(name) : null);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", this::serve).setAuthenticator(new BasicAuthenticator("Brickcom") {
            @Override
            public boolean checkCredentials(String u, String p) {
                return user.equals(u) && password.equals(p);
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        try {
            discovery = new MulticastSocket(DISCOVERY_PORT);
            NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
            discovery.setNetworkInterface(lo);
            discovery.joinGroup(new InetSocketAddress(GROUP, 0), lo);
            Thread t = new Thread(this::discovery, "brickcom-stub-discovery");
            t.setDaemon(true);
            t.start();
        } catch (IOException ex) {
            System.out.println("Brickcom stand-in: no discovery (" + ex + ")");
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        new BrickcomCamera(args[0], args[1]);
        System.out.println("Brickcom camera on http://127.0.0.1/ and rtsp://127.0.0.1/channel1");
        Thread.currentThread().join();
    }

    /** HTTP requests answered so far (the plugin's check and ping). */
    public synchronized int getChecks() {
        return checks;
    }

    @Override
    public void close() throws IOException {
        http.stop(0);
        rtsp.close();
        if (discovery != null) {
            discovery.close();
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        synchronized (this) {
            checks++;
        }
        ex.getRequestBody().readAllBytes();
        byte[] page = ("<html><body>" + name + "</body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html");
        ex.sendResponseHeaders(200, page.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(page);
        }
    }

    private void discovery() {
        byte[] buf = new byte[1024];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                discovery.receive(p);
                if (p.getLength() != 72 || !new String(buf, 0, 5, StandardCharsets.US_ASCII).equals("WIPCF") || buf[16] != 0x6e) {
                    continue;
                }
                byte[] r = new byte[400];
                put(r, 0, "WIPCF");
                r[16] = 0x6f;
                put(r, 18, model);
                put(r, 66, "MyIP=" + InetAddress.getLoopbackAddress().getHostAddress());
                put(r, 322, name);
                discovery.send(new DatagramPacket(r, r.length, InetAddress.getByName(GROUP), DISCOVERY_PORT));
                System.out.println("Brickcom stand-in: probe answered");
            } catch (IOException ex) {
                // closed
            }
        }
    }

    private static void put(byte[] b, int off, String s) {
        byte[] a = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(a, 0, b, off, a.length);
    }
}
