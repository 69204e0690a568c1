/*
 * Stand-in for the RTSP server of a camera or recorder (Dahua, Hikvision, Brickcom, ONVIF devices).
 * OPTIONS, DESCRIBE (H.264 SDP with sprop-parameter-sets), SETUP (RTP/AVP/TCP interleaved only), PLAY,
 * TEARDOWN, GET_PARAMETER; Basic and Digest auth. The pictures come from a FrameSource per path and are
 * encoded here with JCodec; a source that returns false ends the stream (RTCP BYE, then close), as a
 * recorder does at the end of a playback.
 */
package com.norteto.stubs.rtsp;

import com.norteto.stubs.net.HttpAuth;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.scale.AWTUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class RtspServer implements Closeable {

    /** Draws the pictures of one stream. */
    public interface FrameSource {
        /** Draws picture n (0-based) on g; false ends the stream instead. */
        boolean draw(Graphics2D g, int width, int height, int n);
    }

    public static final int WIDTH = 320, HEIGHT = 240;
    private static final String REALM = "stub";
    private static final int MAX_PAYLOAD = 1400;

    private final ServerSocket server;
    private final String user, password;
    private final int fps;
    private final Function<String, FrameSource> sources;
    private final String nonce = Long.toHexString(new SecureRandom().nextLong());
    private final byte[][] parameterSets = new byte[2][];

    /**
     * @param port    0 for any free port (see {@link #getPort()})
     * @param user    null for no auth
     * @param sources from the request path with its query (e.g. "/cam/realmonitor?channel=1") to a new
     *                frame source, or null for 404
     */
    public RtspServer(int port, String user, String password, int fps, Function<String, FrameSource> sources)
            throws IOException {
        this.user = user;
        this.password = password;
        this.fps = fps;
        this.sources = sources;
        for (ByteBuffer nal : H264Utils.splitFrame(encode(H264Encoder.createH264Encoder(),
                new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_3BYTE_BGR)))) {
            int type = nal.get(nal.position()) & 0x1f;
            if (type == 7 || type == 8) {
                parameterSets[type - 7] = bytes(nal);
            }
        }
        // Binds only the loopback address, so unlike a camera on a network it accepts connections
        // from this machine alone.
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "rtsp-stub-" + getPort());
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** A live picture: the label, the time and a moving bar. */
    public static FrameSource clock(String label) {
        return (g, w, h, n) -> {
            g.setColor(Color.DARK_GRAY);
            g.fillRect(0, 0, w, h);
            g.setColor(Color.ORANGE);
            g.fillRect((n * 8) % w, h - 40, 40, 30);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
            g.drawString(label, 10, 30);
            g.drawString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 10, 70);
            return true;
        };
    }

    /** Serves a clock on every path: {@code RtspServer [port [user password]]}. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8554;
        RtspServer s = new RtspServer(port, args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null, 5,
                path -> clock(path));
        System.out.println("RTSP stand-in on rtsp://127.0.0.1:" + s.getPort() + "/<any path>");
        Thread.currentThread().join();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "rtsp-stub-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException ex) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        Streamer streamer = null;
        FrameSource source = null;
        String session = Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE);
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            while (true) {
                int first = in.read();
                if (first < 0) {
                    return;
                }
                if (first == '$') { // client RTCP
                    in.readUnsignedByte();
                    in.skipNBytes(in.readUnsignedShort());
                    continue;
                }
                String line = (char) first + HttpAuth.line(in);
                Map<String, String> headers = new HashMap<>();
                for (String h = HttpAuth.line(in); !h.isEmpty(); h = HttpAuth.line(in)) {
                    int c = h.indexOf(':');
                    headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
                }
                in.skipNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                String[] req = line.split(" ");
                String method = req[0], url = req[1];
                String path = url.replaceFirst("^rtsp://[^/]*", "").replaceFirst("/trackID=0$", "");
                StringBuilder reply = new StringBuilder();
                String body = "";
                int status = 200;
                if (user != null && !HttpAuth.authorized(user, password, REALM, nonce, method, null, headers.get("authorization"))) {
                    status = 401;
                    reply.append(HttpAuth.challenge(REALM, nonce));
                } else if (method.equals("OPTIONS")) {
                    reply.append("Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN, GET_PARAMETER\r\n");
                } else if (method.equals("DESCRIBE")) {
                    if (sources.apply(path) == null) {
                        status = 404;
                    } else {
                        body = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=stub\r\nt=0 0\r\nm=video 0 RTP/AVP 96\r\n"
                                + "a=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1;sprop-parameter-sets="
                                + Base64.getEncoder().encodeToString(parameterSets[0]) + ","
                                + Base64.getEncoder().encodeToString(parameterSets[1]) + "\r\na=control:trackID=0\r\n";
                        reply.append("Content-Base: ").append(url).append("/\r\nContent-Type: application/sdp\r\n");
                    }
                } else if (method.equals("SETUP")) {
                    String transport = headers.getOrDefault("transport", "");
                    source = sources.apply(path);
                    if (source == null) {
                        status = 404;
                    } else if (!transport.contains("TCP")) {
                        status = 461;
                    } else {
                        reply.append("Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: ")
                                .append(session).append(";timeout=60\r\n");
                    }
                } else if (method.equals("PLAY") && source != null) {
                    reply.append("Session: ").append(session).append("\r\nRange: npt=0.000-\r\n");
                    if (streamer == null) {
                        streamer = new Streamer(socket, out, source);
                    }
                } else if (method.equals("TEARDOWN")) {
                    reply.append("Session: ").append(session).append("\r\n");
                } else if (!method.equals("GET_PARAMETER") && !method.equals("SET_PARAMETER")) {
                    status = method.equals("PLAY") ? 455 : 405;
                }
                byte[] b = body.getBytes(StandardCharsets.UTF_8);
                // Every status other than 200 carries the phrase "Error" rather than its standard
                // reason phrase, such as "Unauthorized", "Not Found" or "Unsupported Transport".
                String head = "RTSP/1.0 " + status + " " + (status == 200 ? "OK" : "Error") + "\r\nCSeq: "
                        + headers.get("cseq") + "\r\n" + reply + (b.length > 0 ? "Content-Length: " + b.length + "\r\n" : "")
                        + "\r\n";
                synchronized (out) {
                    out.write(head.getBytes(StandardCharsets.UTF_8));
                    out.write(b);
                    out.flush();
                }
                if (status == 200 && method.equals("PLAY") && !streamer.isAlive()) {
                    streamer.start();
                }
                if (method.equals("TEARDOWN")) {
                    return;
                }
            }
        } catch (IOException | RuntimeException ex) {
            // connection gone
        } finally {
            if (streamer != null) {
                streamer.interrupt();
            }
        }
    }

    private static ByteBuffer encode(H264Encoder encoder, BufferedImage img) {
        return encoder.encodeFrame(AWTUtil.fromBufferedImage(img, ColorSpace.YUV420J),
                ByteBuffer.allocate(WIDTH * HEIGHT * 3)).getData();
    }

    private static byte[] bytes(ByteBuffer b) {
        byte[] a = new byte[b.remaining()];
        b.duplicate().get(a);
        return a;
    }

    /** Encodes the source's pictures and sends them as RTP (RFC 6184) on interleaved channel 0. */
    private class Streamer extends Thread {
        private final Socket socket;
        private final OutputStream out;
        private final FrameSource source;
        private int seq;

        Streamer(Socket socket, OutputStream out, FrameSource source) {
            super("rtsp-stub-stream");
            setDaemon(true);
            this.socket = socket;
            this.out = out;
            this.source = source;
        }

        @Override
        public void run() {
            H264Encoder encoder = H264Encoder.createH264Encoder();
            BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_3BYTE_BGR);
            long start = System.currentTimeMillis();
            try {
                for (int n = 0; !isInterrupted(); n++) {
                    Graphics2D g = img.createGraphics();
                    boolean more = source.draw(g, WIDTH, HEIGHT, n);
                    g.dispose();
                    if (!more) {
                        // RTCP BYE, then the connection ends
                        send(1, new byte[]{(byte) 0x81, (byte) 203, 0, 1, 0, 0, 0, 1});
                        socket.close();
                        return;
                    }
                    List<byte[]> sets = new ArrayList<>();
                    List<ByteBuffer> nals = H264Utils.splitFrame(encode(encoder, img));
                    int ts = (int) (n * 90000L / fps);
                    for (int i = 0; i < nals.size(); i++) {
                        byte[] nal = bytes(nals.get(i));
                        boolean last = i == nals.size() - 1;
                        int type = nal[0] & 0x1f;
                        if (type == 7 || type == 8) {
                            sets.add(nal);
                        } else if (!sets.isEmpty()) { // SPS and PPS go as one STAP-A
                            ByteBuffer stap = ByteBuffer.allocate(1 + sets.stream().mapToInt(s -> s.length + 2).sum());
                            stap.put((byte) 24);
                            sets.forEach(s -> stap.putShort((short) s.length).put(s));
                            rtp(stap.array(), 0, stap.capacity(), ts, false, null);
                            sets.clear();
                        }
                        if (type == 7 || type == 8) {
                            continue;
                        }
                        if (nal.length <= MAX_PAYLOAD) {
                            rtp(nal, 0, nal.length, ts, last, null);
                        } else { // FU-A
                            for (int off = 1; off < nal.length; off += MAX_PAYLOAD) {
                                int len = Math.min(MAX_PAYLOAD, nal.length - off);
                                boolean end = off + len == nal.length;
                                byte[] fu = {(byte) ((nal[0] & 0xe0) | 28),
                                        (byte) ((off == 1 ? 0x80 : 0) | (end ? 0x40 : 0) | type)};
                                rtp(nal, off, len, ts, last && end, fu);
                            }
                        }
                    }
                    long wait = start + (n + 1) * 1000L / fps - System.currentTimeMillis();
                    if (wait > 0) {
                        Thread.sleep(wait);
                    }
                }
            } catch (IOException | InterruptedException ex) {
                // client gone or teardown
            }
        }

        private void rtp(byte[] data, int off, int len, int ts, boolean marker, byte[] prefix) throws IOException {
            int pre = prefix == null ? 0 : prefix.length;
            ByteBuffer p = ByteBuffer.allocate(12 + pre + len);
            // The SSRC is fixed at 1, and sequence numbers and timestamps start at 0 on each
            // connection, where RFC 3550 calls for random initial values; apart from the closing
            // BYE no RTCP is sent.
            p.put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | 96)).putShort((short) seq++).putInt(ts).putInt(1);
            if (prefix != null) {
                p.put(prefix);
            }
            p.put(data, off, len);
            send(0, p.array());
        }

        private void send(int channel, byte[] packet) throws IOException {
            synchronized (out) {
                out.write(new byte[]{'$', (byte) channel, (byte) (packet.length >> 8), (byte) packet.length});
                out.write(packet);
                out.flush();
            }
        }
    }
}
