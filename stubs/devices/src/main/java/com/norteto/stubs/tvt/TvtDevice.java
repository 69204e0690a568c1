// Stand-in for a TVT recorder (the device of the 017_tvt plugin), old or new protocol, with its UDP discovery reply.
package com.norteto.stubs.tvt;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.scale.AWTUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A recorder on 127.0.0.1 with 4 channels (ids 0..3), user admin / 123456. It sends the 64-byte
 * head, then speaks the old protocol, or with {@code new} the newer one (the old login is then
 * left unanswered, as a newer device does). All ints little-endian, every message framed as
 * "1111" + length + payload. Live, playback and backup frames are H.264 it encodes itself at 5
 * frames a second; recordings: every hour, channel c from minute 5c for 40 minutes, since 24 h
 * before the start. Events (motion, video loss, input) change every 4 s; PTZ moves the picture's
 * cross; the port command moves the listener; the discovery probe on 234.55.55.55:23456 is
 * answered there.
 * <p>
 * Usage: {@code TvtDevice [port [old|new]]} (default 6036 old).
 */
public final class TvtDevice implements Closeable {

    /**
     * These credentials are fixed here, where a real recorder keeps the accounts configured on the
     * device.
     */
    public static final String USER = "admin", PASSWORD = "123456";
    public static final int CHANNELS = 4, FPS = 5, W = 320, H = 240;
    private static final int HOUR = 3600, WINDOW = 20;
    private static final long FILETIME_EPOCH = 116444736000000000L;
    public static final String GROUP = "234.55.55.55";
    private static final int DISCOVERY_PORT = 23456;

    private final boolean newProtocol;
    private final long recordedFrom = System.currentTimeMillis() / 1000 - 24 * HOUR;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final int[] pan = new int[CHANNELS], tilt = new int[CHANNELS], zoom = new int[CHANNELS];
    private final int[][] move = new int[CHANNELS][3];
    private final String[] ptzState = new String[CHANNELS];
    private int motion, videoloss, input;
    private volatile ServerSocket server;
    private volatile boolean closed;
    private MulticastSocket discovery;

    public TvtDevice(int port, boolean newProtocol) throws IOException {
        this.newProtocol = newProtocol;
        Arrays.fill(ptzState, "-");
        listen(port);
        try {
            discovery = new MulticastSocket(DISCOVERY_PORT);
            discovery.joinGroup(InetAddress.getByName(GROUP));
            daemon("tvt-stub-discovery", this::discovery);
        } catch (IOException ex) {
            System.out.println("TVT stand-in: no discovery (" + ex + ")");
        }
        daemon("tvt-stub-events", this::events);
    }

    public static void main(String[] args) throws Exception {
        boolean n = args.length > 1 && args[1].equals("new");
        TvtDevice d = new TvtDevice(args.length > 0 ? Integer.parseInt(args[0]) : 6036, n);
        System.out.println("TVT stand-in (" + (n ? "new" : "old") + " protocol) on 127.0.0.1:" + d.getPort()
                + ", user " + USER + " / " + PASSWORD);
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Where the PTZ of a channel is and what it last did, e.g. "pan=5 tilt=0 zoom=0 LEFT". */
    public synchronized String getPtz(int ch) {
        return "pan=" + pan[ch] + " tilt=" + tilt[ch] + " zoom=" + zoom[ch] + " " + ptzState[ch];
    }

    @Override
    public void close() throws IOException {
        closed = true;
        server.close();
        if (discovery != null) {
            discovery.close();
        }
        for (Session s : sessions) {
            s.socket.close();
        }
    }

    private void listen(int port) throws IOException {
        // Listens on loopback only, so unlike a recorder on a network it is reachable from this
        // machine alone.
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        ServerSocket old = server;
        server = ss;
        if (old != null) {
            old.close();
        }
        daemon("tvt-stub-accept-" + ss.getLocalPort(), () -> {
            while (!ss.isClosed()) {
                try {
                    new Session(ss.accept()).start();
                } catch (IOException ex) {
                    // listener closed
                }
            }
        });
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    // ---- recordings

    /** Recorded intervals [from, to) in seconds of channel ch that meet [from, to). */
    List<long[]> recordings(int ch, long from, long to) {
        List<long[]> r = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000;
        for (long h = Math.max(from, recordedFrom) / HOUR * HOUR - HOUR; h < Math.min(to, now); h += HOUR) {
            long a = Math.max(Math.max(h + ch * 300, from), recordedFrom), b = Math.min(Math.min(h + ch * 300 + 2400, to), now);
            if (a < b) {
                r.add(new long[]{a, b});
            }
        }
        return r;
    }

    /** The first recorded moment (ms) of ch at or after t and before end, or -1. */
    private long nextRecorded(int ch, long t, long end) {
        for (long[] i : recordings(ch, t / 1000, end / 1000 + 1)) {
            long m = Math.max(t, i[0] * 1000);
            if (m < i[1] * 1000 && m < end) {
                return m;
            }
        }
        return -1;
    }

    // ---- events and PTZ

    private void events() {
        for (int k = 0; !closed; k++) {
            try {
                Thread.sleep(4000);
            } catch (InterruptedException ex) {
                return;
            }
            int bit = 1 << (k / 3 % CHANNELS);
            synchronized (this) {
                switch (k % 3) {
                    case 0: motion ^= bit; break;
                    case 1: input ^= bit; break;
                    default: videoloss ^= 1 << (CHANNELS - 1); break;
                }
                for (Session s : sessions) {
                    s.sendEvents(motion, videoloss, input);
                }
            }
        }
    }

    /**
     * Only changes the numbers that move the cross drawn in the live picture, plus a text label. A
     * preset sets pan to 50 times its number instead of a stored position. Focus commands stop any
     * movement. Iris, tour and pattern commands change only the label.
     */
    private synchronized void ptz(int cam, int speed, int function, int arg) {
        if (cam < 0 || cam >= CHANNELS) {
            return;
        }
        int[][] dirs = {{0, 0, 0}, {-1, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {-1, 1, 0}, {-1, -1, 0}, {1, 1, 0},
                {1, -1, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 1}, {0, 0, -1}};
        String[] names = {"STOP", "LEFT", "RIGHT", "UP", "DOWN", "UP_LEFT", "DOWN_LEFT", "UP_RIGHT", "DOWN_RIGHT",
                "FOCUS-", "FOCUS+", "ZOOM+", "ZOOM-", "IRIS+", "IRIS-"};
        if (function < dirs.length) {
            for (int i = 0; i < 3; i++) {
                move[cam][i] = dirs[function][i] * Math.max(speed, 1);
            }
        }
        if (function == 16) {
            pan[cam] = 50 * arg;
            tilt[cam] = 0;
            zoom[cam] = 0;
        }
        ptzState[cam] = function < names.length ? names[function] + " speed " + speed
                : (function == 16 ? "PRESET " : function == 22 ? "TOUR " : function == 25 ? "PATTERN " : function + " ")
                + (arg + 1);
        System.out.println("PTZ camera " + cam + ": " + ptzState[cam]);
    }

    private synchronized void drawLive(Graphics2D g, int ch) {
        pan[ch] += move[ch][0];
        tilt[ch] += move[ch][1];
        zoom[ch] += move[ch][2];
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, W, H);
        int x = Math.floorMod(W / 2 + pan[ch], W), y = Math.floorMod(H / 2 - tilt[ch], H), r = 10 + Math.floorMod(zoom[ch], 60);
        g.setColor(Color.ORANGE);
        g.drawOval(x - r, y - r, 2 * r, 2 * r);
        g.drawLine(x - r, y, x + r, y);
        g.drawLine(x, y - r, x, y + r);
        text(g, "CH" + (ch + 1) + " LIVE", new Date(), "PTZ " + ptzState[ch]);
    }

    private static void text(Graphics2D g, String a, Date d, String b) {
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
        g.drawString(a, 10, 25);
        g.drawString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d), 10, 50);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        g.drawString(b, 10, H - 12);
    }

    // ---- discovery

    private void discovery() {
        byte[] b = new byte[1500];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(b, b.length);
                discovery.receive(p);
                if (p.getLength() >= 9 && new String(b, 0, 4, StandardCharsets.US_ASCII).equals("MHED") && b[4] == 4) {
                    ByteBuffer r = le(140).put("MHED".getBytes(StandardCharsets.US_ASCII)).put((byte) 1);
                    r.putShort(38, (short) getPort()).put(40, new byte[]{127, 0, 0, 1});
                    discovery.send(new DatagramPacket(r.array(), 140, InetAddress.getByName(GROUP), DISCOVERY_PORT));
                    System.out.println("discovery probe answered: port " + getPort());
                }
            } catch (IOException ex) {
                // socket closed
            }
        }
    }

    static ByteBuffer le(int n) {
        return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static String string(ByteBuffer b, int at, int len) {
        int n = 0;
        while (n < len && b.get(at + n) != 0) {
            n++;
        }
        return new String(b.array(), at, n, StandardCharsets.UTF_8);
    }

    private static ByteBuffer putString(ByteBuffer b, String s, int len) {
        byte[] a = Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), len);
        a[len - 1] = 0;
        return b.put(a);
    }

    /** A playback or backup: frames of its channels from the cursor on, within the credit. */
    private final class Stream {
        final int key;            // old: stream id 10/11; new: channel id
        final int[] channels;
        final long[] cursor;
        final long end;
        final H264Encoder[] encoders;
        final byte[] prefix;      // new protocol: the 72 bytes before SHFL
        int credit, sent;
        boolean ended;

        Stream(int key, int[] channels, long start, long end, byte[] prefix) {
            this.key = key;
            this.channels = channels;
            this.cursor = new long[channels.length];
            Arrays.fill(cursor, start);
            this.end = end;
            this.prefix = prefix;
            encoders = new H264Encoder[channels.length];
            for (int i = 0; i < channels.length; i++) {
                encoders[i] = H264Encoder.createH264Encoder();
            }
        }
    }

    /** One client connection. */
    private final class Session extends Thread {
        final Socket socket;
        final OutputStream out;
        final byte[] session = new byte[16], disk = new byte[16];
        final BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_3BYTE_BGR);
        final H264Encoder[] liveEncoders = new H264Encoder[CHANNELS];
        final Map<Integer, byte[]> live = new ConcurrentHashMap<>();   // channel index -> live prefix (new) or empty (old)
        final Map<Object, Stream> streams = new ConcurrentHashMap<>(); // old: stream id; new: video session
        volatile boolean loggedIn;
        int lastMotion, lastVideoloss, lastInput;

        Session(Socket socket) throws IOException {
            super("tvt-stub-session");
            setDaemon(true);
            this.socket = socket;
            socket.setTcpNoDelay(true);
            this.out = socket.getOutputStream();
            new Random().nextBytes(session);
            new Random().nextBytes(disk);
        }

        @Override
        public void run() {
            sessions.add(this);
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                synchronized (out) {
                    out.write(Arrays.copyOf("head".getBytes(StandardCharsets.US_ASCII), 64));
                    out.flush();
                }
                daemon("tvt-stub-sender", this::sender);
                byte[] hdr = new byte[8];
                while (true) {
                    in.readFully(hdr);
                    ByteBuffer h = ByteBuffer.wrap(hdr).order(ByteOrder.LITTLE_ENDIAN);
                    if (h.getInt(0) != 0x31313131) {
                        throw new IOException("not a frame");
                    }
                    byte[] p = new byte[h.getInt(4)];
                    in.readFully(p);
                    if (p.length == 0) {
                        send(new byte[0]); // keepalive
                    } else {
                        command(ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN));
                    }
                }
            } catch (IOException ex) {
                // client gone
            } finally {
                sessions.remove(this);
                try {
                    socket.close();
                } catch (IOException ex) {
                    // closed
                }
            }
        }

        void send(byte[] payload) throws IOException {
            ByteBuffer b = le(8 + payload.length).putInt(0x31313131).putInt(payload.length).put(payload);
            synchronized (out) {
                out.write(b.array());
                out.flush();
            }
        }

        /** New protocol reply: [cmd][sub][status][bodyLen] + body. */
        void reply(int cmd, int sub, int status, byte[] body) throws IOException {
            send(le(16 + body.length).putInt(cmd).putInt(sub).putInt(status).putInt(body.length).put(body).array());
        }

        /**
         * Only event messages wait for a login. Live, playback, search and PTZ commands are served
         * on a connection that never logged in, unlike a real recorder, which refuses them before
         * login.
         */
        void command(ByteBuffer p) throws IOException {
            int c = p.getInt(0);
            if (c == 0x01000004 || c == 0x01020004 || c == 0x00020004) {
                if (newProtocol) {
                    newCommand(p, p.getInt(4));
                }
                return;
            }
            switch (c) {
                case 0x702: ptz(p.getInt(16), p.getInt(20), p.getInt(24), p.getInt(28)); return;
                // The network configuration request is only logged and gets no reply.
                case 0x401: System.out.println("network configuration requested"); return;
                case 0x404: {
                    int port = p.getInt(36);
                    System.out.println("port set to " + port);
                    listen(port);
                    return;
                }
                default:
            }
            if (newProtocol) {
                return; // a newer device leaves the old login (and the rest) unanswered
            }
            switch (c) {
                case 0x101: {
                    if (!string(p, 24, 36).equals(USER) || !string(p, 60, 36).equals(PASSWORD)) {
                        System.out.println("old login refused");
                        send(le(16).putInt(0x00010002).array());
                        return;
                    }
                    System.out.println("old login of " + string(p, 96, 28));
                    loggedIn = true;
                    ByteBuffer info = le(250).putInt(0x00010001);
                    info.position(180);
                    putString(info, "2024-01-01", 38);
                    putString(info, "1.0.0-stub", 32);
                    send(info.array());
                    ByteBuffer d = le(16 + CHANNELS * 16).putInt(0x09000008);
                    d.position(16);
                    for (int i = 0; i < CHANNELS; i++) {
                        d.putShort((short) i).putShort((short) 12);
                        putString(d, "Camera " + (i + 1), 12);
                    }
                    send(d.array());
                    return;
                }
                case 0x403: {
                    ByteBuffer d = le(72).putInt(0x00040002);
                    d.position(36);
                    send(putString(d, "TVT stand-in", 36).array());
                    return;
                }
                case 0x201: case 0x202: case 0x203: {
                    int mask = c == 0x203 ? 0 : p.getInt(20) | p.getInt(28);
                    for (int i = 0; i < CHANNELS; i++) {
                        if ((mask & 1 << i) != 0) {
                            live.putIfAbsent(i, new byte[0]);
                        } else {
                            live.remove(i);
                        }
                    }
                    Arrays.fill(liveEncoders, null); // a new IDR picture for the new listeners
                    System.out.println("live channels " + live.keySet());
                    return;
                }
                case 0x502: {
                    int mask = p.getInt(24);
                    List<Integer> chs = new ArrayList<>();
                    for (int i = 0; i < CHANNELS; i++) {
                        if ((mask & 1 << i) != 0) {
                            chs.add(i);
                        }
                    }
                    int id = p.getInt(20);
                    streams.put(id, new Stream(id, chs.stream().mapToInt(Integer::intValue).toArray(),
                            p.getInt(40) * 1000L, (p.getInt(44) & 0xFFFFFFFFL) * 1000L, null));
                    System.out.println((id == 11 ? "backup" : "playback") + " of channels " + chs + " from "
                            + new Date(p.getInt(40) * 1000L));
                    return;
                }
                case 0x507: streams.remove(p.getInt(20)); return;
                case 0x50b: {
                    Stream s = streams.get(p.getInt(20));
                    if (s != null) {
                        s.credit = p.getInt(48);
                    }
                    return;
                }
                case 0x501: {
                    long from = p.getInt(40), to = p.getInt(44);
                    ByteBuffer t = le(32 + CHANNELS * 12 * 30).putInt(0x00050001);
                    t.position(32);
                    for (int i = 0; i < CHANNELS; i++) {
                        for (long[] r : recordings(i, from, to)) {
                            if (t.remaining() >= 12) {
                                t.putInt(i).putInt((int) r[0]).putInt((int) r[1]);
                            }
                        }
                    }
                    send(Arrays.copyOf(t.array(), t.position()));
                    return;
                }
                default:
                    System.out.printf("unknown command 0x%x%n", c);
            }
        }

        void newCommand(ByteBuffer p, int sub) throws IOException {
            int cmd = p.getInt(0);
            switch (sub) {
                case 0x101: {
                    boolean ok = string(p, 52, 64).equals(USER) && string(p, 116, 64).equals(PASSWORD);
                    System.out.println("new login " + (ok ? "accepted" : "refused"));
                    loggedIn = ok;
                    reply(cmd, sub, ok ? 0 : 1, ok ? le(32).put(session).put(disk).array() : new byte[0]);
                    return;
                }
                case 0x301: {
                    ByteBuffer d = le(4 + CHANNELS * 68).putInt(CHANNELS);
                    for (int i = 0; i < CHANNELS; i++) {
                        putString(d.putInt(i), "Camera " + (i + 1), 64);
                    }
                    reply(cmd, sub, 0, d.array());
                    return;
                }
                case 0x302:
                    reply(cmd, sub, 0, putString(putString(le(128), "TVT stand-in NVR", 64), "TVT stand-in", 64).array());
                    return;
                case 0x501: case 0x502: {
                    int ch = p.getInt(88);
                    if (sub == 0x501 && ch >= 0 && ch < CHANNELS) {
                        liveEncoders[ch] = null;
                        live.put(ch, prefix(p));
                    } else {
                        live.remove(ch);
                    }
                    System.out.println("live channels " + live.keySet());
                    return;
                }
                case 0x801: {
                    int id = p.getInt(28);
                    ByteBuffer t = le(68 + 84 * 30);
                    t.position(68);
                    for (long[] r : id >= 0 && id < CHANNELS ? recordings(id, p.getInt(16), p.getInt(20)) : new ArrayList<long[]>()) {
                        if (t.remaining() >= 84) {
                            t.putInt(0).putInt((int) r[0]).putInt((int) r[1]).putInt(0x0001000F).putInt(id).put(new byte[64]);
                        }
                    }
                    reply(cmd, sub, 0, Arrays.copyOf(t.array(), t.position()));
                    return;
                }
                case 0x803: {
                    int id = p.getInt(100);
                    if (id >= 0 && id < CHANNELS) {
                        Stream s = new Stream(id, new int[]{id}, p.getInt(88) * 1000L, (p.getInt(92) & 0xFFFFFFFFL) * 1000L, prefix(p));
                        s.credit = WINDOW;
                        streams.put(ByteBuffer.wrap(Arrays.copyOfRange(p.array(), 68, 84)), s);
                        System.out.println("playback of channel " + id + " from " + new Date(p.getInt(88) * 1000L));
                    }
                    return;
                }
                case 0x807: streams.remove(ByteBuffer.wrap(Arrays.copyOfRange(p.array(), 68, 84))); return;
                case 0x808: {
                    Stream s = streams.get(ByteBuffer.wrap(Arrays.copyOfRange(p.array(), 68, 84)));
                    if (s != null) {
                        s.credit = WINDOW + p.getInt(88);
                    }
                    return;
                }
                default:
                    System.out.printf("unknown command 0x%x%n", sub);
            }
        }

        /** chSession, session, disk, stream type and video session of a request, then an int 0. */
        byte[] prefix(ByteBuffer p) {
            return Arrays.copyOf(Arrays.copyOfRange(p.array(), 16, 84), 72);
        }

        void sendEvents(int motion, int videoloss, int input) {
            if (!loggedIn) {
                return;
            }
            try {
                int[][] masks = {{0x09000002, 0x902, lastMotion, motion}, {0x09000001, 0x901, lastVideoloss, videoloss},
                        {0x09000003, 0, lastInput, input}};
                for (int[] m : masks) {
                    if (m[2] != m[3] && !newProtocol) {
                        send(le(24).putInt(m[0]).putInt(20, m[3]).array());
                    }
                    for (int i = 0; i < CHANNELS && newProtocol && m[1] != 0; i++) {
                        if (((m[2] ^ m[3]) >> i & 1) == 1) {
                            reply(0x01000004, m[1], 0, le(24).putInt(i).put(23, (byte) (m[3] >> i & 1)).array());
                        }
                    }
                }
                lastMotion = motion;
                lastVideoloss = videoloss;
                lastInput = input;
            } catch (IOException ex) {
                // client gone
            }
        }

        /** Every 1/FPS s: a live frame per live channel, then the streams' frames within their credit. */
        private void sender() {
            try {
                while (!socket.isClosed()) {
                    long t0 = System.currentTimeMillis();
                    for (Map.Entry<Integer, byte[]> e : live.entrySet()) {
                        int ch = e.getKey();
                        if (liveEncoders[ch] == null) {
                            liveEncoders[ch] = H264Encoder.createH264Encoder();
                        }
                        Graphics2D g = img.createGraphics();
                        drawLive(g, ch);
                        g.dispose();
                        frame(0, ch, ch, new Date(), encode(liveEncoders[ch]), e.getValue(), 0x501);
                    }
                    for (Stream s : streams.values()) {
                        for (int n = 0; n < 50 && s.sent < s.credit && !s.ended && streamFrame(s); n++) {
                        }
                    }
                    Thread.sleep(Math.max(1, 1000 / FPS - (System.currentTimeMillis() - t0)));
                }
            } catch (IOException | InterruptedException ex) {
                // client gone
            }
        }

        /** Sends the stream's next frame, or its end; false when nothing is recorded yet. */
        private boolean streamFrame(Stream s) throws IOException {
            int best = -1;
            long[] next = new long[s.channels.length];
            for (int i = 0; i < s.channels.length; i++) {
                next[i] = nextRecorded(s.channels[i], s.cursor[i], s.end);
                if (next[i] >= 0 && (best < 0 || next[i] < next[best])) {
                    best = i;
                }
            }
            if (best < 0) {
                if (s.end <= System.currentTimeMillis()) { // a bounded range is over: end of stream
                    s.ended = true;
                    frame(s.key, s.channels[0], s.channels[0], new Date(s.end), null, s.prefix, 0x803);
                    System.out.println("stream ended");
                }
                return false;
            }
            int ch = s.channels[best];
            Date d = new Date(next[best]);
            s.cursor[best] = next[best] + 1000 / FPS;
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(20, 40, 90));
            g.fillRect(0, 0, W, H);
            g.setColor(Color.CYAN);
            g.fillRect((int) (d.getTime() / 200 % (W - 40)), H / 2, 40, 30);
            text(g, "CH" + (ch + 1) + " RECORDED", d, (s.key == 11 || s.prefix != null && s.end < 1999999999000L ? "backup" : "playback"));
            g.dispose();
            s.sent++;
            frame(s.key, ch, ch, d, encode(s.encoders[best]), s.prefix, 0x803);
            return true;
        }

        private byte[] encode(H264Encoder enc) {
            ByteBuffer b = enc.encodeFrame(AWTUtil.fromBufferedImage(img, ColorSpace.YUV420J), ByteBuffer.allocate(W * H * 3)).getData();
            byte[] a = new byte[b.remaining()];
            b.get(a);
            return a;
        }

        /** One frame (data null: end of stream) in the old VIDEO_FRAME or the new SHFL layout. */
        private void frame(int streamId, int index, int id, Date d, byte[] data, byte[] prefix, int sub) throws IOException {
            int len = data == null ? 0 : data.length;
            if (!newProtocol) {
                send(le(44 + len).putInt(0x0A000001).putInt(20, streamId).putInt(24, index).putInt(28, data == null ? 0xFF : 1)
                        .putInt(32, (int) (d.getTime() / 1000)).putInt(36, (int) (d.getTime() % 1000)).putInt(40, len)
                        .position(44).put(data == null ? new byte[0] : data).array());
                return;
            }
            ByteBuffer b = le(72 + 76 + len).put(prefix);
            b.put("SHFL".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(sub == 0x501 ? index : id).put(new byte[16])
                    .putLong(d.getTime() * 10000 + FILETIME_EPOCH).put(new byte[8]).put((byte) 0).put((byte) 8)
                    .put(new byte[2]).putInt(len).put(new byte[16]).putInt(0).put("H264".getBytes(StandardCharsets.US_ASCII));
            if (data != null) {
                b.put(data);
            }
            reply(0x01020004, sub, 0, b.array());
        }
    }
}
