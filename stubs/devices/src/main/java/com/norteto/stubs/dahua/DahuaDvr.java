/*
 * Stand-in for a Dahua DVR (binary protocol on one TCP port, default 37777, plus its HTTP CGI on the
 * web port): login with its own user, description (channels, serial, name, PTZ, inputs, secondary
 * streams), keepalive, live and playback DHAV streams of H.264 encoded here with JCodec, play/pause,
 * timeline and JSON file search from its own recordings, PTZ that moves its own dome, AlarmOut config
 * and set (outputs with state), and an event stream of the events that happen in it.
 * Listens on 127.0.0.1 only.  Run: DahuaDvr <tcpPort> <webPort> [user password]   (default admin admin)
 */
package com.norteto.stubs.dahua;

import com.norteto.stubs.rtsp.RtspServer;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.scale.AWTUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DahuaDvr {

    static final int CHANNELS = 4, SENSORS = 4, FPS = 10;
    static final String[] EVENT_CODES = {"VideoMotion", "AlarmLocal", "VideoBlind", "VideoLoss"};

    private final String user, password;
    private final String[] outputNames = {"Relay 1", "Siren"};
    private final int[] outputModes = {1, 1}; // 0 = open (active), 1 = closed
    /** Per channel: recorded [start, end] in ms; the last one is still recording (end = now). */
    private final List<List<long[]>> recordings = new ArrayList<>();
    /** Per channel dome: pan, tilt, zoom, focus, iris, preset; and the move running (code or -1). */
    private final int[][] dome = new int[CHANNELS][6];
    private final int[] domeMove = {-1, -1, -1, -1};
    private final byte[] liveMap = new byte[16];
    private final Map<String, Playback> playbacks = new ConcurrentHashMap<>();
    /** File searches by object: channel, start time. */
    private final Map<String, long[]> finds = new ConcurrentHashMap<>();
    private final List<EventClient> eventClients = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger(100);
    private final AtomicInteger connections = new AtomicInteger();
    private final ServerSocket server;
    private final HttpServer http;

    public static void main(String[] args) throws Exception {
        DahuaDvr dvr = new DahuaDvr(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                args.length > 3 ? args[2] : "admin", args.length > 3 ? args[3] : "admin");
        System.out.println("Dahua DVR stand-in: binary 127.0.0.1:" + dvr.getPort() + ", web 127.0.0.1:" + dvr.getWebPort());
        Thread.currentThread().join();
    }

    public DahuaDvr(int port, int webPort, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        long now = System.currentTimeMillis() / 1000 * 1000;
        // Recorded spans come from this generated schedule, not from stored video as on a real
        // DVR.
        for (int c = 0; c < CHANNELS; c++) { // one hour recorded, 20 minutes not, over the last day
            List<long[]> l = new ArrayList<>();
            for (long t = now - 24 * 3600_000L + c * 60_000L; t < now; t += 80 * 60_000L) {
                l.add(new long[]{t, Math.min(t + 3600_000L, now)});
            }
            l.get(l.size() - 1)[1] = Long.MAX_VALUE;
            recordings.add(l);
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    daemon(() -> serve(s));
                } catch (IOException e) {
                    // closed
                }
            }
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), webPort), 10);
        BasicAuthenticator auth = new BasicAuthenticator("stub") {
            @Override
            public boolean checkCredentials(String u, String p) {
                return user.equals(u) && password.equals(p);
            }
        };
        http.createContext("/cgi-bin/configManager.cgi", this::config).setAuthenticator(auth);
        http.createContext("/cgi-bin/eventManager.cgi", this::attach).setAuthenticator(auth);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "dahua-stub-events");
            t.setDaemon(true);
            return t;
        });
        AtomicInteger step = new AtomicInteger();
        // A real DVR raises events from detection and alarm inputs; here they follow a fixed timer
        // cycling through the codes and indexes, whatever the video or inputs do.
        events.scheduleWithFixedDelay(() -> { // something happens every 6 s; it ends 3 s later
            int k = step.getAndIncrement();
            String code = EVENT_CODES[k % EVENT_CODES.length];
            int index = (k / EVENT_CODES.length) % (code.equals("AlarmLocal") ? SENSORS : CHANNELS);
            event(code, "Start", index);
            events.schedule(() -> event(code, "Stop", index), 3, TimeUnit.SECONDS);
        }, 6, 6, TimeUnit.SECONDS);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public int getWebPort() {
        return http.getAddress().getPort();
    }

    /** TCP connections open now on the binary port. */
    public int getConnections() {
        return connections.get();
    }

    /** The dome of channel ch: pan, tilt, zoom, focus, iris, preset and the move running (-1: none). */
    public int[] dome(int ch) {
        synchronized (dome) {
            int[] d = Arrays.copyOf(dome[ch], 7);
            d[6] = domeMove[ch];
            return d;
        }
    }

    public void close() throws IOException {
        server.close();
        http.stop(0);
    }

    // ---- binary protocol

    /** One TCP connection: the control socket, a live socket or a playback socket. */
    private final class Conn {
        final Socket socket;
        final OutputStream out;
        int liveKey = -1;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(int type, int b8, byte[] data, int... extra) throws IOException {
            byte[] h = new byte[32];
            le(type, h, 0);
            le(data.length, h, 4);
            h[8] = (byte) b8;
            for (int i = 0; i + 1 < extra.length; i += 2) {
                h[extra[i]] = (byte) extra[i + 1];
            }
            out.write(h);
            out.write(data);
            out.flush();
        }
    }

    private void serve(Socket s) {
        Playback pb = null;
        connections.incrementAndGet();
        try (s) {
            Conn c = new Conn(s);
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] h = new byte[32];
                in.readFully(h);
                byte[] d = new byte[le(h, 4)];
                in.readFully(d);
                Playback p = handle(c, h, d);
                pb = p != null ? p : pb;
            }
        } catch (IOException e) {
            // connection ended
        } finally {
            connections.decrementAndGet();
            if (pb != null) {
                pb.stop();
                playbacks.remove(pb.connId);
            }
        }
    }

    private Playback handle(Conn c, byte[] h, byte[] d) throws IOException {
        switch (h[0] & 0xFF) {
            case 0xA0 -> { // login: user[8] @8, password[8] @16
                boolean ok = cstr(h, 8, 8).equals(clip(user)) && cstr(h, 16, 8).equals(clip(password));
                System.out.println("dahua-stub: login " + cstr(h, 8, 8) + (ok ? " ok" : " refused"));
                c.send(0x580001B0, ok ? 0 : 1, new byte[0], 9, ok ? 8 : 1, 16, ok ? 1 : 0);
            }
            case 0xA1 -> c.send(0x580000B1, 0, new byte[0]);
            case 0xB1 -> c.send(0x580000F1, 0, new byte[0]); // keepalive on a live socket
            case 0xA8 -> {
                List<String> names = new ArrayList<>();
                for (int i = 0; i < CHANNELS; i++) {
                    names.add("Camera " + (i + 1) + (i == 0 ? " (dome)" : ""));
                }
                c.send(0x580000B8, 0, String.join("&&", names).getBytes(StandardCharsets.US_ASCII));
            }
            case 0xA4 -> c.send(0x580000B4, 7, "DH-STUB-0001\0".getBytes(StandardCharsets.US_ASCII));
            case 0xA3 -> c.send(0x580000B3, 0, config(h[16] & 0xFF), 16, h[16]);
            case 0xA5 -> c.send(0x580000B6, 0, timeline(h[8] - 1, fromEventTime(h)));
            case 0xF6 -> json(c, h, new String(d, StandardCharsets.UTF_8));
            case 0xF4 -> {
                return text(c, new String(d, StandardCharsets.US_ASCII));
            }
            case 0xF1 -> { // a live socket: channel+1 @12, stream @13 (0 main, 1 secondary)
                c.liveKey = (h[12] - 1) * 2 + h[13];
                c.send(0x580000F1, 0, new byte[0]);
                daemon(() -> live(c));
            }
            case 0x11 -> {
                synchronized (liveMap) {
                    System.arraycopy(d, 0, liveMap, 0, Math.min(16, d.length));
                }
            }
            case 0x12 -> ptz(h);
            case 0xCC -> playbacks.values().stream().filter(p -> p.channel == h[8] - 1)
                    .forEach(p -> p.paused = h[1] == 0);
            case 0x0A -> System.out.println("dahua-stub: logout"); // the client closes its sockets
            // Message types not listed get no reply at all, where a real DVR answers many more
            // requests.
            default -> System.out.println("dahua-stub: ignored message type " + Integer.toHexString(h[0] & 0xFF));
        }
        return null;
    }

    private byte[] config(int cmd) {
        ByteBuffer b;
        switch (cmd) {
            case 0x2E:
                return "Stand-in DVR\0".getBytes(StandardCharsets.US_ASCII);
            case 0x05: // PTZ per channel @18
                b = ByteBuffer.allocate(CHANNELS * 32);
                b.put(18, (byte) 1);
                return b.array();
            case 0x7C: // inputs, enabled @0
                b = ByteBuffer.allocate(SENSORS * 256);
                for (int i = 0; i < SENSORS; i++) {
                    b.put(i * 256, (byte) 1);
                }
                return b.array();
            case 0x7F: // channels, secondary stream @36
                b = ByteBuffer.allocate(CHANNELS * 180);
                for (int i = 0; i < CHANNELS; i++) {
                    b.put(i * 180 + 36, (byte) 1);
                }
                return b.array();
            default:
                return new byte[0];
        }
    }

    private List<long[]> recordings(int ch) {
        List<long[]> l = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (long[] r : recordings.get(ch)) {
            l.add(new long[]{r[0], Math.min(r[1], now)});
        }
        return l;
    }

    /** Up to 16 records of 24 bytes (start @4, end @8, packed times) ending after from. */
    private byte[] timeline(int ch, long from) {
        ByteBuffer b = ByteBuffer.allocate(16 * 24).order(ByteOrder.LITTLE_ENDIAN);
        if (ch >= 0 && ch < CHANNELS) {
            for (long[] r : recordings(ch)) {
                if (r[1] / 1000 > from / 1000 && b.hasRemaining()) {
                    int p = b.position();
                    b.putInt(p, ch + 1).putInt(p + 4, packed(r[0])).putInt(p + 8, packed(r[1])).position(p + 24);
                }
            }
        }
        return Arrays.copyOf(b.array(), b.position());
    }

    /** year-2000, month, day, hour, minute, second: one byte each from @9. */
    private static long fromEventTime(byte[] h) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2000 + h[9], h[10] - 1, h[11], h[12], h[13], h[14]);
        return c.getTimeInMillis();
    }

    private void json(Conn c, byte[] h, String req) throws IOException {
        String method = find(req, "\"method\"\\s*:\\s*\"([^\"]*)\"");
        String object = find(req, "\"object\"\\s*:\\s*(\\d+)");
        int id = (h[8] & 0xFF) | (h[9] & 0xFF) << 8;
        String result = "true", params = null;
        if (method.equals("mediaFileFind.factory.create")) {
            result = String.valueOf(ids.incrementAndGet());
        } else if (method.equals("mediaFileFind.findFile")) {
            finds.put(object, new long[]{Integer.parseInt(find(req, "\"Channel\"\\s*:\\s*(\\d+)")),
                parseTime(find(req, "\"StartTime\"\\s*:\\s*\"([^\"]*)\""))});
        } else if (method.equals("mediaFileFind.findNextFile")) {
            long[] f = finds.getOrDefault(object, new long[]{-1, 0});
            params = "{ \"found\" : 0 }";
            List<long[]> recs = f[0] < 0 || f[0] >= CHANNELS ? List.of() : recordings((int) f[0]);
            for (int i = 0; i < recs.size(); i++) {
                if (recs.get(i)[1] > f[1]) {
                    params = String.format("{ \"found\" : 1, \"infos\" : [ { \"Channel\" : %d, \"Disk\" : 0, \"Cluster\" : %d,"
                            + " \"StartTime\" : \"%s\", \"EndTime\" : \"%s\" } ] }", f[0], i,
                            format(recs.get(i)[0]), format(recs.get(i)[1]));
                    break;
                }
            }
        } else if (method.equals("mediaFileFind.destroy")) {
            finds.remove(object);
        }
        String body = "{ \"id\" : " + id + ", \"result\" : " + result + (params != null ? ", \"params\" : " + params : "")
                + ", \"session\" : " + le(h, 24) + " }";
        c.send(0x580000F6, id, body.getBytes(StandardCharsets.UTF_8), 9, id >> 8);
    }

    /** F4 text requests: playback socket hello, connection id, playback start/stop, delete. */
    private Playback text(Conn c, String req) throws IOException {
        Map<String, String> kv = new ConcurrentHashMap<>();
        for (String line : req.split("\r\n")) {
            int i = line.indexOf(':');
            if (i > 0) {
                kv.put(line.substring(0, i), line.substring(i + 1));
            }
        }
        String name = kv.getOrDefault("ParameterName", "");
        String connId = kv.getOrDefault("ConnectionID", "");
        Playback pb = null;
        String reply = "Method:" + kv.getOrDefault("Method", "") + "\r\nParameterName:" + name + "\r\nFaultCode:OK\r\n";
        if (name.endsWith("ControlConnection.AckSubChannel")) {
            pb = new Playback(c, connId);
            playbacks.put(connId, pb);
        } else if (name.endsWith("ControlConnection.Passive") && "AddObject".equals(kv.get("Method"))) {
            reply += "ConnectionID:" + ids.incrementAndGet() + "\r\n";
        } else if (name.endsWith("PlayBack.General") && playbacks.containsKey(connId)) {
            Playback p = playbacks.get(connId);
            p.stop();
            p.control = c;
            p.channel = Integer.parseInt(kv.get("channel").trim()) - 1;
            p.start = parseTime(kv.get("StartTime"));
            p.paused = false;
            p.thread = new Thread(p::run, "dahua-stub"); // set before it runs: run() streams only while it is p.thread
            p.thread.setDaemon(true);
            p.thread.start();
            System.out.println("dahua-stub: playback " + connId + " channel " + (p.channel + 1) + " from " + format(p.start));
        } else if (name.endsWith("PlayBack.Stop") && playbacks.containsKey(connId)) {
            playbacks.get(connId).stop();
            System.out.println("dahua-stub: playback " + connId + " stopped");
        }
        c.send(0x580000F4, 0, (reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
        return pb;
    }

    private void ptz(byte[] h) {
        int ch = h[9], code = h[10] & 0xFF;
        if (ch < 0 || ch >= CHANNELS) {
            return;
        }
        synchronized (dome) {
            if (code == 0x10) {
                dome[ch][5] = h[12];
                dome[ch][0] = h[12] * 30;
                dome[ch][1] = 0;
            } else if (code == 0x0F || code == 0x2F || code == 0x30) {
                System.out.println("dahua-stub: channel " + (ch + 1) + (code == 0x0F ? (h[16] == 0x4C ? " tour start " : " tour stop ")
                        : code == 0x2F ? " pattern start " : " pattern stop ") + h[11]);
            } else {
                domeMove[ch] = h[8] == 0 ? code : -1;
            }
            if (code == 0x10 || h[8] != 0) {
                System.out.println("dahua-stub: channel " + (ch + 1) + " dome " + Arrays.toString(dome[ch]));
            }
        }
    }

    /** Moves the dome by the running command; called once per live frame of channel ch. */
    private String domeState(int ch) {
        synchronized (dome) {
            int m = domeMove[ch];
            int[] d = dome[ch];
            switch (m) {
                case 0x00, 0x20, 0x21 -> d[1]++;
                case 0x01, 0x22, 0x23 -> d[1]--;
                default -> { }
            }
            switch (m) {
                case 0x02, 0x20, 0x22 -> d[0]--;
                case 0x03, 0x21, 0x23 -> d[0]++;
                case 0x04 -> d[2]++;
                case 0x05 -> d[2]--;
                case 0x08 -> d[3]++;
                case 0x07 -> d[3]--;
                case 0x09 -> d[4]++;
                case 0x0A -> d[4]--;
                default -> { }
            }
            return String.format("P%d T%d Z%d F%d I%d #%d", d[0], d[1], d[2], d[3], d[4], d[5]);
        }
    }

    /** Sends live frames on a live socket while its stream is on in the 0x11 map. */
    private void live(Conn c) {
        int ch = c.liveKey / 2, sub = c.liveKey % 2;
        Encoder enc = null;
        try {
            for (int seq = 0; !c.socket.isClosed(); Thread.sleep(1000 / FPS)) {
                boolean on;
                synchronized (liveMap) {
                    on = ch < 16 && (liveMap[ch] & (1 << sub)) != 0;
                }
                if (!on) {
                    enc = null;
                    continue;
                }
                if (enc == null) {
                    enc = new Encoder(sub == 0 ? 320 : 176, sub == 0 ? 240 : 144);
                }
                long now = System.currentTimeMillis();
                String extra = ch == 0 ? domeState(ch) : null;
                c.send(0xBC, ch, enc.dhav(seq++, now, "CH" + (ch + 1) + (sub == 0 ? " main" : " sub") + " live", extra));
            }
        } catch (IOException | InterruptedException e) {
            // socket closed
        }
    }

    /** A playback socket and the stream it carries. */
    private final class Playback {
        final Conn conn;
        final String connId;
        volatile Conn control;
        volatile int channel = -1;
        volatile long start;
        volatile boolean paused;
        volatile Thread thread;

        Playback(Conn conn, String connId) {
            this.conn = conn;
            this.connId = connId;
        }

        void stop() {
            Thread t = thread;
            thread = null;
            if (t != null) {
                t.interrupt();
            }
        }

        /** Sends the recorded frames from start on, faster than real time; the client pauses when it has enough. */
        void run() {
            Encoder enc = new Encoder(320, 240);
            int ch = channel, seq = 0;
            try {
                for (long[] r : recordings(ch)) {
                    for (long t = Math.max(start, r[0]); t < r[1] && thread == Thread.currentThread(); t += 1000 / FPS) {
                        while (paused) {
                            Thread.sleep(50);
                        }
                        conn.send(0x00EE11BB, ch + 1, enc.dhav(seq++, t, "CH" + (ch + 1) + " playback", null));
                        Thread.sleep(5);
                    }
                }
                if (thread == Thread.currentThread()) { // end of the recordings
                    byte[] end = new byte[24];
                    Arrays.fill(end, (byte) 0xFF);
                    conn.send(0x00EE11BB, ch + 1, end);
                    control.send(0x00EE11BB, ch + 1, new byte[0]);
                }
            } catch (IOException | InterruptedException e) {
                // stopped or closed
            }
        }
    }

    /** H.264 (JCodec) in DHAV packets. */
    private static final class Encoder {
        final H264Encoder h264 = H264Encoder.createH264Encoder();
        final BufferedImage img;

        Encoder(int w, int h) {
            img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
            h264.setKeyInterval(FPS * 2);
        }

        byte[] dhav(int seq, long time, String label, String extra) {
            Graphics2D g = img.createGraphics();
            // Frames show drawn test images, a clock, the time and dome state, instead of camera
            // video.
            RtspServer.clock(label).draw(g, img.getWidth(), img.getHeight(), seq);
            g.setColor(Color.DARK_GRAY);
            g.fillRect(0, 50, img.getWidth(), 30);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, img.getWidth() > 200 ? 18 : 10));
            g.drawString(format(time), 10, 70);
            if (extra != null) {
                g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
                g.drawString(extra, 10, 100);
            }
            g.dispose();
            VideoEncoder.EncodedFrame f = h264.encodeFrame(AWTUtil.fromBufferedImage(img, ColorSpace.YUV420J),
                    ByteBuffer.allocate(img.getWidth() * img.getHeight() * 3));
            ByteBuffer data = f.getData();
            int total = 24 + data.remaining() + 8;
            ByteBuffer b = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
            b.put("DHAV".getBytes(StandardCharsets.US_ASCII)).put((byte) (f.isKeyFrame() ? 0xFD : 0xFC)).put(new byte[3])
                    .putInt(seq).putInt(total).putInt(packed(time)).putShort((short) time).putShort((short) 0)
                    .put(data).put("dhav".getBytes(StandardCharsets.US_ASCII)).putInt(total);
            return b.array();
        }
    }

    // ---- HTTP

    private void config(HttpExchange ex) throws IOException {
        String q = ex.getRequestURI().getRawQuery();
        StringBuilder sb = new StringBuilder();
        int code = 200;
        // Only getConfig of AlarmOut and setConfig of an AlarmOut mode are answered; any other
        // name gets 400, unlike a real DVR, which serves many configuration names.
        if (q != null && q.contains("action=getConfig") && q.contains("name=AlarmOut")) {
            synchronized (outputModes) {
                for (int i = 0; i < outputNames.length; i++) {
                    sb.append(String.format("table.AlarmOut[%d].Mode=%d\r\ntable.AlarmOut[%d].Name=%s\r\n", i, outputModes[i], i, outputNames[i]));
                }
            }
        } else if (q != null && q.contains("action=setConfig")) {
            Matcher m = Pattern.compile("AlarmOut(?:\\[|%5B)(\\d+)(?:\\]|%5D)\\.Mode=(\\d)").matcher(q);
            if (m.find() && Integer.parseInt(m.group(1)) < outputModes.length) {
                synchronized (outputModes) {
                    outputModes[Integer.parseInt(m.group(1))] = Integer.parseInt(m.group(2));
                }
                System.out.println("dahua-stub: output " + m.group(1) + " mode " + m.group(2));
                sb.append("OK\r\n");
            } else {
                code = 400;
                sb.append("Error\r\nBad Request!\r\n");
            }
        } else {
            code = 400;
            sb.append("Error\r\nBad Request!\r\n");
        }
        byte[] body = sb.toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private record EventClient(OutputStream out, String codes) {
    }

    /** Keeps the response open and writes each event that happens as one multipart part. */
    private void attach(HttpExchange ex) throws IOException {
        String q = ex.getRequestURI().getRawQuery();
        ex.getResponseHeaders().add("Content-Type", "multipart/x-mixed-replace; boundary=myboundary");
        ex.sendResponseHeaders(200, 0);
        ex.getResponseBody().flush();
        eventClients.add(new EventClient(ex.getResponseBody(), q == null ? "" : q));
    }

    private void event(String code, String action, int index) {
        String line = "Code=" + code + ";action=" + action + ";index=" + index;
        System.out.println("dahua-stub: event " + line);
        String part = "--myboundary\r\nContent-Type: text/plain\r\nContent-Length: " + (line.length() + 2) + "\r\n\r\n" + line + "\r\n\r\n";
        for (EventClient c : eventClients) {
            if (c.codes.contains(code) || c.codes.contains("All")) {
                try {
                    c.out.write(part.getBytes(StandardCharsets.US_ASCII));
                    c.out.flush();
                } catch (IOException e) {
                    eventClients.remove(c);
                }
            }
        }
    }

    // ---- helpers

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "dahua-stub");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** sec | min<<6 | hour<<12 | day<<17 | month<<22 | (year-2000)<<26, local time */
    static int packed(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return c.get(Calendar.SECOND) | c.get(Calendar.MINUTE) << 6 | c.get(Calendar.HOUR_OF_DAY) << 12
                | c.get(Calendar.DAY_OF_MONTH) << 17 | (c.get(Calendar.MONTH) + 1) << 22 | (c.get(Calendar.YEAR) - 2000) << 26;
    }

    private static String format(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    private static long parseTime(String s) {
        try {
            return new SimpleDateFormat("yyyy-M-d H:m:s").parse(s.trim()).getTime();
        } catch (ParseException | NullPointerException e) {
            return System.currentTimeMillis();
        }
    }

    private static String find(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m.group(1) : "";
    }

    private static String clip(String s) {
        byte[] b = s.getBytes();
        return new String(b, 0, Math.min(8, b.length));
    }

    private static String cstr(byte[] b, int off, int max) {
        int n = 0;
        while (n < max && b[off + n] != 0) {
            n++;
        }
        return new String(b, off, n);
    }

    private static int le(byte[] b, int off) {
        return ByteBuffer.wrap(b, off, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static void le(int v, byte[] b, int off) {
        ByteBuffer.wrap(b, off, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(v);
    }
}
