/*
 * Stand-in for a Dahua recorder reached through its HTTP API (the device of the 012_dahuaapi plugin):
 * the CGI calls configManager.cgi (getConfig General, RTSP, ChannelTitle, Alarm, RecordMode, AlarmOut,
 * MotionDetect; setConfig AlarmOut[n].Mode), magicBox.cgi (getSystemInfo, getDeviceType,
 * getSoftwareVersion) and alarm.cgi (getInSlots, getInState, getOutSlots, getOutState), answered from its
 * own state with Digest (qop=auth) or Basic auth; an eventManager.cgi attach stream (multipart,
 * boundary=myboundary) carrying the subscribed codes of the events that happen in it (motion on its
 * channels every 3 s, its alarm inputs changing, its outputs switched); RTSP live
 * (/cam/realmonitor?channel=N&subtype=0|1) and playback (/cam/playback?channel=N&starttime=..&endtime=..,
 * local time) through the RtspServer part. It records every channel from a day before it started; a
 * playback ends at its endtime or where the recording ended when it was asked for.
 * Listens on 127.0.0.1 only.  Run: DahuaApiDevice <webPort> <rtspPort> [user password]  (default admin admin)
 */
package com.norteto.stubs.dahuaapi;

import com.norteto.stubs.net.HttpAuth;
import com.norteto.stubs.rtsp.RtspServer;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DahuaApiDevice implements Closeable {

    private static final int CHANNELS = 4, INPUTS = 4, OUTPUTS = 2, FPS = 5;
    private static final String REALM = "Login to DahuaApiStandIn";
    private static final Pattern LIVE = Pattern.compile("/cam/realmonitor\\?channel=(\\d+)&subtype=([01])");
    private static final Pattern PLAYBACK = Pattern.compile(
            "/cam/playback\\?channel=(\\d+)(?:&subtype=[01])?&starttime=([\\d_]+)&endtime=([\\d_]+)");

    private final String user, password;
    private final ServerSocket web;
    private final RtspServer rtsp;
    private final String nonce = Long.toHexString(new SecureRandom().nextLong());
    private final long recordedSince = System.currentTimeMillis() - 24 * 3600_000L;
    private final int[] outputMode = new int[OUTPUTS]; // AlarmOut[n].Mode: 1 switches output n on
    private volatile int inputState; // bit n: alarm input n active
    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "dahuaapi-stub-events");
        t.setDaemon(true);
        return t;
    });
    private int tick;

    public static void main(String[] args) throws Exception {
        DahuaApiDevice d = new DahuaApiDevice(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                args.length > 3 ? args[2] : "admin", args.length > 3 ? args[3] : "admin");
        System.out.println("Dahua HTTP API stand-in: web 127.0.0.1:" + d.getWebPort() + ", RTSP 127.0.0.1:" + d.getRtspPort());
        Thread.currentThread().join();
    }

    public DahuaApiDevice(int webPort, int rtspPort, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        rtsp = new RtspServer(rtspPort, user, password, FPS, this::source);
        web = new ServerSocket(webPort, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!web.isClosed()) {
                try {
                    Socket s = web.accept();
                    daemon(() -> serve(s));
                } catch (IOException ex) {
                    // closed
                }
            }
        });
        timer.scheduleAtFixedRate(this::happen, 3, 3, TimeUnit.SECONDS);
    }

    public int getWebPort() {
        return web.getLocalPort();
    }

    public int getRtspPort() {
        return rtsp.getPort();
    }

    @Override
    public void close() throws IOException {
        timer.shutdownNow();
        web.close();
        rtsp.close();
        for (Subscriber s : subscribers) {
            s.socket.close();
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "dahuaapi-stub");
        t.setDaemon(true);
        t.start();
    }

    /** What happens in the device: motion moving from channel to channel, an alarm input changing now and then. */
    private synchronized void happen() {
        tick++;
        event("VideoMotion", "Stop", (tick - 1) % CHANNELS);
        event("VideoMotion", "Start", tick % CHANNELS);
        if (tick % 5 == 0) {
            int input = tick / 5 % INPUTS;
            inputState ^= 1 << input;
            event("AlarmLocal", (inputState >> input & 1) == 1 ? "Start" : "Stop", input);
        }
    }

    private void event(String code, String action, int index) {
        String text = "Code=" + code + ";action=" + action + ";index=" + index + "\r\n";
        byte[] part = ("--myboundary\r\nContent-Type: text/plain\r\nContent-Length: " + text.length() + "\r\n\r\n"
                + text + "\r\n").getBytes(StandardCharsets.UTF_8);
        for (Subscriber s : subscribers) {
            if (s.codes.contains("All") || s.codes.contains(code)) {
                try {
                    synchronized (s) {
                        s.socket.getOutputStream().write(part);
                    }
                } catch (IOException ex) {
                    subscribers.remove(s);
                }
            }
        }
    }

    private record Subscriber(Socket socket, List<String> codes) {
    }

    private RtspServer.FrameSource source(String path) {
        Matcher m = LIVE.matcher(path);
        if (m.matches()) {
            int ch = Integer.parseInt(m.group(1));
            return ch < 1 || ch > CHANNELS ? null
                    : RtspServer.clock("Camera " + ch + (m.group(2).equals("0") ? " main" : " sub"));
        }
        m = PLAYBACK.matcher(path);
        if (!m.matches()) {
            return null;
        }
        int ch = Integer.parseInt(m.group(1));
        long start, end, until = System.currentTimeMillis();
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            start = f.parse(m.group(2)).getTime();
            end = Math.min(f.parse(m.group(3)).getTime(), until);
        } catch (ParseException ex) {
            return null;
        }
        if (ch < 1 || ch > CHANNELS || start < recordedSince || start >= until) {
            return null; // nothing recorded there
        }
        return (g, w, h, n) -> {
            long t = start + n * 1000L / FPS;
            if (t >= end) {
                return false;
            }
            g.setColor(new Color(30, 30, 80));
            g.fillRect(0, 0, w, h);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
            g.drawString("Camera " + ch + " recorded", 10, 30);
            g.drawString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t)), 10, 70);
            return true;
        };
    }

    private void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] request = HttpAuth.line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = HttpAuth.line(in); !h.isEmpty(); h = HttpAuth.line(in)) {
                int c = h.indexOf(':');
                headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
            }
            String uri = request[1];
            if (!HttpAuth.authorized(user, password, REALM, nonce, request[0], uri, headers.get("authorization"))) {
                reply(socket, 401, "WWW-Authenticate: Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce
                        + "\", opaque=\"stub\"\r\nWWW-Authenticate: Basic realm=\"" + REALM + "\"\r\n", "Error\r\nInvalid Authority!\r\n");
                return;
            }
            Map<String, String> q = new HashMap<>();
            for (String p : uri.substring(uri.indexOf('?') + 1).split("&")) {
                int e = p.indexOf('=');
                q.put(e < 0 ? p : p.substring(0, e), e < 0 ? "" : p.substring(e + 1));
            }
            if (uri.startsWith("/cgi-bin/eventManager.cgi?") && "attach".equals(q.get("action")) && q.containsKey("codes")) {
                String codes = q.get("codes").replaceAll("[\\[\\]]", "");
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=myboundary\r\n"
                        + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                // Any heartbeat parameter of the attach request is ignored here, so the stream
                // carries only event parts and stays silent between events. A Dahua device given
                // heartbeat=N also sends a Heartbeat part every N seconds.
                subscribers.add(new Subscriber(socket, Arrays.asList(codes.split(","))));
                while (in.read() >= 0) {
                    // held open until either side closes
                }
                subscribers.removeIf(s -> s.socket == socket);
                return;
            }
            String body = answer(uri.replaceFirst("\\?.*", ""), q);
            reply(socket, body == null ? 400 : 200, "", body == null ? "Error\r\nBad Request!\r\n" : body);
        } catch (IOException | RuntimeException ex) {
            // client gone or bad request
        } finally {
            if (subscribers.stream().noneMatch(s -> s.socket == socket)) {
                try {
                    socket.close();
                } catch (IOException ex) {
                    // closed
                }
            }
        }
    }

    private synchronized String answer(String script, Map<String, String> q) {
        String action = q.getOrDefault("action", "");
        StringBuilder sb = new StringBuilder();
        switch (script + "?" + action) {
            case "/cgi-bin/configManager.cgi?getConfig":
                String name = q.getOrDefault("name", "");
                for (int i = 0; i < CHANNELS; i++) {
                    switch (name) {
                        case "ChannelTitle" -> line(sb, "table.ChannelTitle[" + i + "].Name", "Camera " + (i + 1));
                        case "RecordMode" -> line(line(sb, "table.RecordMode[" + i + "].Mode", "0"),
                                "table.RecordMode[" + i + "].ModeExtra1", "0");
                        case "MotionDetect" -> line(line(sb, "table.MotionDetect[" + i + "].Enable", "true"),
                                "table.MotionDetect[" + i + "].EventHandler.MessageEnable", "" + (i % 2 == 0));
                        default -> { }
                    }
                }
                for (int i = 0; i < INPUTS && name.equals("Alarm"); i++) {
                    line(line(line(sb, "table.Alarm[" + i + "].Enable", "true"), "table.Alarm[" + i + "].Name", "Input " + (i + 1)),
                            "table.Alarm[" + i + "].EventHandler.RecordEnable", "false");
                }
                for (int i = 0; i < OUTPUTS && name.equals("AlarmOut"); i++) {
                    line(line(sb, "table.AlarmOut[" + i + "].Mode", "" + outputMode[i]), "table.AlarmOut[" + i + "].Name",
                            i == 0 ? "Siren" : "Door lock");
                }
                switch (name) {
                    case "General" -> line(line(sb, "table.General.MachineName", "DahuaApiStandIn"), "table.General.LocalNo", "8");
                    case "RTSP" -> line(line(sb, "table.RTSP.Enable", "true"), "table.RTSP.Port", "" + getRtspPort());
                    default -> { }
                }
                return sb.length() == 0 ? null : sb.toString();
            case "/cgi-bin/configManager.cgi?setConfig":
                // Only AlarmOut[n].Mode keys are applied, and the method returns after the first
                // valid one, so a request that sets several outputs changes just one of them. Any
                // other table gives 400 here. A Dahua device's setConfig applies every key in the
                // request and accepts its other configuration tables too.
                for (Map.Entry<String, String> e : q.entrySet()) {
                    Matcher m = Pattern.compile("AlarmOut\\[(\\d+)\\]\\.Mode").matcher(e.getKey());
                    if (!m.matches() || Integer.parseInt(m.group(1)) >= OUTPUTS || !e.getValue().matches("[012]")) {
                        continue;
                    }
                    int n = Integer.parseInt(m.group(1)), mode = Integer.parseInt(e.getValue());
                    if ((outputMode[n] == 1) != (mode == 1)) {
                        event("AlarmOutput", mode == 1 ? "Start" : "Stop", n);
                    }
                    outputMode[n] = mode;
                    return "OK\r\n";
                }
                return null;
            case "/cgi-bin/magicBox.cgi?getSystemInfo":
                return line(line(line(sb, "deviceType", "DHI-NVR-STANDIN"), "processor", "none"), "serialNumber", "DHAPI-STUB-0001").toString();
            case "/cgi-bin/magicBox.cgi?getDeviceType":
                return line(sb, "type", "DHI-NVR-STANDIN").toString();
            case "/cgi-bin/magicBox.cgi?getSoftwareVersion":
                return line(sb, "version", "4.001.0000000.1,build:2024-01-01").toString();
            case "/cgi-bin/alarm.cgi?getInSlots":
                return line(sb, "result", "" + INPUTS).toString();
            case "/cgi-bin/alarm.cgi?getInState":
                return line(sb, "result", "" + inputState).toString();
            case "/cgi-bin/alarm.cgi?getOutSlots":
                return line(sb, "result", "" + OUTPUTS).toString();
            case "/cgi-bin/alarm.cgi?getOutState":
                int state = 0;
                for (int i = 0; i < OUTPUTS; i++) {
                    state |= (outputMode[i] == 1 ? 1 : 0) << i;
                }
                return line(sb, "result", "" + state).toString();
            default:
                return null;
        }
    }

    private static StringBuilder line(StringBuilder sb, String key, String value) {
        return sb.append(key).append('=').append(value).append("\r\n");
    }

    private static void reply(Socket socket, int status, String headers, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        socket.getOutputStream().write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n" + headers
                + "Content-Type: text/plain;charset=utf-8\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        socket.getOutputStream().write(b);
        socket.getOutputStream().flush();
    }

}
