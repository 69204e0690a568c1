/*
 * Stand-in for a Hikvision network video recorder (the device of the 014_hikvision plugin): ISAPI over
 * HTTP with Digest or Basic auth (status, time, device info, ports, channels, inputs, outputs with state
 * and trigger, PTZ/iris/focus, capabilities, record search, log search, local time), the binary
 * /SDK/playback stream on the same web port, and RTSP live (/PSIA/streaming/channels/<ch>01|02) and
 * playback (/ISAPI/Streaming/tracks/<ch>01?starttime=..Z&endtime=..Z) through the RtspServer part.
 * Everything is answered from its own state: its channels, the recordings it keeps (hourly blocks of the
 * last day, then continuously since it started), its outputs, the PTZ commands it received and an event
 * log that grows as things happen (motion and alarm inputs on a timer, output triggers, console input).
 */
package com.norteto.stubs.hikvision;

import com.norteto.stubs.net.HttpAuth;
import com.norteto.stubs.rtsp.RtspServer;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.scale.AWTUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HikvisionDevice implements Closeable {

    private static final String XMLNS = " version=\"2.0\" xmlns=\"http://www.isapi.org/ver20/XMLSchema\"";
    private static final String REALM = "hikvision-stand-in";
    private static final int FPS = 5;
    private static final DateTimeFormatter ZULU = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private static final DateTimeFormatter URL_TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");
    private static final Pattern LIVE = Pattern.compile("/PSIA/streaming/channels/(\\d+)0[12]");
    private static final Pattern TRACK = Pattern.compile(
            "/ISAPI/Streaming/tracks/(\\d+)01\\?starttime=(\\d{8}T\\d{6})Z(?:&endtime=(\\d{8}T\\d{6})Z)?");

    /** One entry of the device log; time is device-local. */
    public record LogEntry(LocalDateTime time, String type, int id) {
    }

    private final String user, password;
    private final int channels, inputs;
    private final boolean zeroChannel;
    private final ServerSocket web;
    private final RtspServer rtsp;
    private final String nonce = Long.toHexString(new SecureRandom().nextLong());
    private final long bootMillis = System.currentTimeMillis();
    private volatile long clockOffset;
    private final boolean[] outputActive;
    private final long[] inputActiveUntil;
    private final List<List<LocalDateTime[]>> recordings = new ArrayList<>();
    private final List<LogEntry> log = new CopyOnWriteArrayList<>();
    private final List<String> ptz = new CopyOnWriteArrayList<>();
    private final String[] lastPtz;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "hikvision-stand-in-events");
        t.setDaemon(true);
        return t;
    });

    /**
     * @param webPort      ISAPI and /SDK/playback port, 0 for any free one
     * @param rtspPort     RTSP port, 0 for any free one
     * @param motionEvery  seconds between motion events (channels in turn), 0 for none
     * @param alarmEvery   seconds between alarm-input events (inputs in turn), 0 for none
     * @param zeroChannel  what the capabilities say; true makes the plugin use /SDK/playback, false RTSP playback
     */
    public HikvisionDevice(int webPort, int rtspPort, String user, String password, int channels, int inputs,
            int outputs, boolean zeroChannel, int motionEvery, int alarmEvery) throws IOException {
        this.user = user;
        this.password = password;
        this.channels = channels;
        this.inputs = inputs;
        this.zeroChannel = zeroChannel;
        outputActive = new boolean[outputs];
        inputActiveUntil = new long[inputs];
        lastPtz = new String[channels];
        LocalDateTime boot = now(), hour = boot.truncatedTo(ChronoUnit.HOURS);
        for (int c = 0; c < channels; c++) {
            List<LocalDateTime[]> l = new ArrayList<>();
            for (int h = 24; h >= 1; h--) {
                l.add(new LocalDateTime[]{hour.minusHours(h), hour.minusHours(h).plusMinutes(40)});
            }
            l.add(new LocalDateTime[]{hour, null}); // recording now
            recordings.add(l);
        }
        rtsp = new RtspServer(rtspPort, user, password, FPS, this::rtspSource);
        web = new ServerSocket(webPort, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "hikvision-stand-in-web");
        t.setDaemon(true);
        t.start();
        int[] turn = new int[2];
        if (motionEvery > 0) {
            timer.scheduleAtFixedRate(() -> {
                int ch = turn[0]++ % channels + 1;
                event("Alarm/motionStart", ch);
                timer.schedule(() -> event("Alarm/motionStop", ch), 5, TimeUnit.SECONDS);
            }, motionEvery, motionEvery, TimeUnit.SECONDS);
        }
        if (alarmEvery > 0 && inputs > 0) {
            timer.scheduleAtFixedRate(() -> event("Alarm/alarmIn", turn[1]++ % inputs + 1),
                    alarmEvery, alarmEvery, TimeUnit.SECONDS);
        }
    }

    /**
     * {@code HikvisionDevice <webport> <rtspport> [user password [channels inputs outputs [zeroChannel
     * [motionEvery alarmEvery]]]]}; then type {@code event <Major/minor> [id]} to log an event.
     */
    public static void main(String[] a) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (a.length < 2) {
            System.err.println("usage: HikvisionDevice <webport> <rtspport> [user password [channels inputs outputs"
                    + " [zeroChannel [motionEvery alarmEvery]]]]");
            System.exit(2);
        }
        HikvisionDevice d = new HikvisionDevice(Integer.parseInt(a[0]), Integer.parseInt(a[1]),
                a.length > 3 ? a[2] : "admin", a.length > 3 ? a[3] : "admin",
                a.length > 6 ? Integer.parseInt(a[4]) : 2, a.length > 6 ? Integer.parseInt(a[5]) : 2,
                a.length > 6 ? Integer.parseInt(a[6]) : 2, a.length <= 7 || Boolean.parseBoolean(a[7]),
                a.length > 9 ? Integer.parseInt(a[8]) : 20, a.length > 9 ? Integer.parseInt(a[9]) : 45);
        System.out.println("Hikvision stand-in: ISAPI http://127.0.0.1:" + d.getWebPort() + "/ISAPI, RTSP port "
                + d.getRtspPort() + "; type 'event <Major/minor> [id]' to log an event");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] w = line.trim().split("\\s+");
            if (w.length >= 2 && w[0].equals("event")) {
                d.event(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1);
            }
        }
        Thread.currentThread().join();
    }

    public int getWebPort() {
        return web.getLocalPort();
    }

    public int getRtspPort() {
        return rtsp.getPort();
    }

    /** The PTZ, iris and focus commands received, e.g. "channel 1 zoom 35". */
    public List<String> getPtzCommands() {
        return ptz;
    }

    public List<LogEntry> getLog() {
        return log;
    }

    /** Something happened: it goes into the device log at the device's time. */
    public void event(String type, int id) {
        log.add(new LogEntry(now(), type, id));
        if (type.equals("Alarm/alarmIn") && id >= 1 && id <= inputs) {
            inputActiveUntil[id - 1] = System.currentTimeMillis() + 5000;
        }
        System.out.println("event " + type + " " + id);
    }

    /** Sets the device clock, as PUT /ISAPI/System/time does. */
    public void setTime(LocalDateTime local) {
        clockOffset = local.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() - System.currentTimeMillis();
    }

    @Override
    public void close() throws IOException {
        timer.shutdownNow();
        rtsp.close();
        web.close();
    }

    private LocalDateTime now() {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(System.currentTimeMillis() + clockOffset),
                ZoneId.systemDefault());
    }

    private String offset() {
        return ZoneId.systemDefault().getRules().getOffset(now().atZone(ZoneId.systemDefault()).toInstant()).getId()
                .replace("Z", "+00:00");
    }

    private String localTime() {
        return now().truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + offset();
    }

    /** The recorded moment at or after t on channel ch (1-based), or null when nothing is recorded later. */
    private LocalDateTime recorded(int ch, LocalDateTime t) {
        for (LocalDateTime[] r : recordings.get(ch - 1)) {
            LocalDateTime end = r[1] == null ? now() : r[1];
            if (t.isBefore(end)) {
                return t.isBefore(r[0]) ? r[0] : t;
            }
        }
        return null;
    }

    // ---- HTTP ----

    private void accept() {
        while (!web.isClosed()) {
            try {
                Socket s = web.accept();
                Thread t = new Thread(() -> serve(s), "hikvision-stand-in-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException closed) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            for (String line = HttpAuth.readLine(in); line != null; line = HttpAuth.readLine(in)) {
                if (line.isEmpty()) {
                    continue;
                }
                Map<String, String> headers = new HashMap<>();
                for (String h = HttpAuth.readLine(in); h != null && !h.isEmpty(); h = HttpAuth.readLine(in)) {
                    int c = h.indexOf(':');
                    headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
                }
                byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                String[] req = line.split(" ");
                String path = req[1].replaceFirst("\\?.*", "");
                if (!HttpAuth.authorized(user, password, REALM, nonce, req[0], null, headers.get("authorization"))) {
                    reply(out, 401, HttpAuth.challenge(REALM, nonce), "");
                } else if (path.equals("/SDK/playback")) {
                    sdkPlayback(socket, in, out, ByteBuffer.wrap(body));
                    return;
                } else {
                    String[] r = isapi(req[0], path, new String(body, StandardCharsets.UTF_8));
                    reply(out, Integer.parseInt(r[0]), r.length > 2 ? "Content-Type: " + r[2] + "\r\n"
                            : "Content-Type: application/xml; charset=\"UTF-8\"\r\n", r[1]);
                }
            }
        } catch (IOException | RuntimeException | InterruptedException ex) {
            // client gone
        }
    }

    private static void reply(OutputStream out, int status, String headers, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : status == 401 ? " Unauthorized" : " Error")
                + "\r\n" + headers + "Content-Length: " + b.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(b);
        out.flush();
    }

    /** {status, body[, content type]} for one ISAPI request. */
    private String[] isapi(String method, String path, String body) {
        Matcher m;
        boolean get = method.equals("GET");
        if (get && path.equals("/ISAPI/System/status")) {
            return ok("<DeviceStatus" + XMLNS + "><currentDeviceTime>" + localTime() + "</currentDeviceTime>"
                    + "<deviceUpTime>" + (System.currentTimeMillis() - bootMillis) / 1000 + "</deviceUpTime></DeviceStatus>");
        } else if (path.equals("/ISAPI/System/time")) {
            if (method.equals("PUT")) {
                // Only localTime is read from the body; timeMode and timeZone are ignored, so the
                // device's zone stays the JVM default. A Hikvision recorder also applies the time
                // mode and zone sent in the same Time document.
                String t = tag(body, "localTime");
                setTime(LocalDateTime.parse(t.substring(0, 19)));
                return status(1, "OK");
            }
            int secs = ZoneOffset.of(offset()).getTotalSeconds();
            return ok("<Time" + XMLNS + "><timeMode>manual</timeMode><localTime>" + localTime() + "</localTime>"
                    + "<timeZone>CST" + (secs > 0 ? "-" : "+") + Math.abs(secs) / 3600 + ":"
                    + String.format("%02d", Math.abs(secs) / 60 % 60) + ":00</timeZone></Time>");
        } else if (get && path.equals("/ISAPI/System/time/localTime")) {
            return new String[]{"200", localTime() + "\r\n", "text/plain"};
        } else if (get && path.equals("/ISAPI/System/deviceInfo")) {
            return ok("<DeviceInfo" + XMLNS + "><deviceName>Hikvision stand-in</deviceName><deviceID>1</deviceID>"
                    + "<model>DS-STANDIN-" + channels + "CH</model><serialNumber>STANDIN" + getWebPort()
                    + "</serialNumber><deviceType>NVR</deviceType><firmwareVersion>V4.0.0</firmwareVersion>"
                    + "<firmwareReleasedDate>build 240101</firmwareReleasedDate></DeviceInfo>");
        } else if (get && path.equals("/ISAPI/System/Network/UPnP/ports/status")) {
            return ok("<portsStatus" + XMLNS + "><natRouterWanAddr><ipAddress>0.0.0.0</ipAddress></natRouterWanAddr>"
                    + "<portStatusList>" + portStatus("http", getWebPort()) + portStatus("rtsp", getRtspPort())
                    + "</portStatusList></portsStatus>");
        } else if (get && path.equals("/ISAPI/Security/adminAccesses")) {
            return ok("<AdminAccessProtocolList" + XMLNS + ">" + access(1, "HTTP", getWebPort())
                    + access(2, "RTSP", getRtspPort()) + "</AdminAccessProtocolList>");
        } else if (get && path.equals("/ISAPI/System/Video/inputs/channels")) {
            StringBuilder sb = new StringBuilder("<VideoInputChannelList" + XMLNS + ">");
            for (int c = 1; c <= channels; c++) {
                sb.append("<VideoInputChannel><id>").append(c).append("</id><inputPort>").append(c)
                        .append("</inputPort><name>Camera ").append(c).append("</name><videoFormat>PAL</videoFormat>")
                        .append("<resDesc>").append(RtspServer.WIDTH).append('*').append(RtspServer.HEIGHT)
                        .append("</resDesc></VideoInputChannel>");
            }
            return ok(sb.append("</VideoInputChannelList>").toString());
        } else if (get && path.equals("/ISAPI/ContentMgmt/InputProxy/channels")) {
            return ok("<InputProxyChannelList" + XMLNS + "/>");
        } else if (get && path.equals("/ISAPI/ContentMgmt/InputProxy/channels/status")) {
            return ok("<InputProxyChannelStatusList" + XMLNS + "/>");
        } else if (get && path.equals("/ISAPI/PTZCtrl/channels")) {
            StringBuilder sb = new StringBuilder("<PTZChannelList" + XMLNS + ">");
            for (int c = 1; c <= channels; c++) {
                sb.append("<PTZChannel><id>").append(c).append("</id><videoInputID>").append(c)
                        .append("</videoInputID><controlAddress>").append(c).append("</controlAddress></PTZChannel>");
            }
            return ok(sb.append("</PTZChannelList>").toString());
        } else if (get && (m = Pattern.compile("/ISAPI/Event/triggers/VMD-(\\d+)/notifications").matcher(path)).matches()) {
            return channel(m.group(1)) < 0 ? status(4, "Invalid Operation", 404)
                    : ok("<EventTriggerNotificationList" + XMLNS + "><EventTriggerNotification><id>center</id>"
                    + "<notificationMethod>center</notificationMethod></EventTriggerNotification></EventTriggerNotificationList>");
        } else if (get && path.equals("/ISAPI/System/IO/inputs")) {
            StringBuilder sb = new StringBuilder("<IOInputPortList" + XMLNS + ">");
            for (int i = 1; i <= inputs; i++) {
                sb.append("<IOInputPort><id>").append(i).append("</id><name>Input ").append(i)
                        .append("</name><enabled>true</enabled><triggering>high</triggering></IOInputPort>");
            }
            return ok(sb.append("</IOInputPortList>").toString());
        } else if (get && path.equals("/ISAPI/System/IO/outputs")) {
            StringBuilder sb = new StringBuilder("<IOOutputPortList" + XMLNS + ">");
            for (int i = 1; i <= outputActive.length; i++) {
                sb.append("<IOOutputPort><id>").append(i).append("</id><name>Relay ").append(i)
                        .append("</name><PowerOnState><defaultState>low</defaultState></PowerOnState></IOOutputPort>");
            }
            return ok(sb.append("</IOOutputPortList>").toString());
        } else if (get && path.equals("/ISAPI/System/IO/status")) {
            StringBuilder sb = new StringBuilder("<IOPortStatusList" + XMLNS + ">");
            long now = System.currentTimeMillis();
            for (int i = 1; i <= inputs; i++) {
                sb.append(ioStatus(i, "input", inputActiveUntil[i - 1] > now));
            }
            for (int i = 1; i <= outputActive.length; i++) {
                sb.append(ioStatus(i, "output", outputActive[i - 1]));
            }
            return ok(sb.append("</IOPortStatusList>").toString());
        } else if (method.equals("PUT") && (m = Pattern.compile("/ISAPI/System/IO/outputs/(\\d+)/trigger").matcher(path)).matches()) {
            int id = Integer.parseInt(m.group(1));
            String state = tag(body, "outputState");
            if (id < 1 || id > outputActive.length || state == null) {
                return status(4, "Invalid Operation", 400);
            }
            outputActive[id - 1] = state.equals("high");
            System.out.println("output " + id + " " + state);
            event("Alarm/alarmOut", id);
            return status(1, "OK");
        } else if (method.equals("PUT") && (m = Pattern.compile(
                "/ISAPI/(?:PTZCtrl|ContentMgmt/PTZCtrlProxy)/channels/(\\d+)/continuous|/ISAPI/(?:Image|ContentMgmt/ImageProxy)/channels/(\\d+)/(iris|focus)")
                .matcher(path)).matches()) {
            int ch = channel(m.group(1) != null ? m.group(1) : m.group(2));
            if (ch < 0) {
                return status(4, "Invalid Operation", 404);
            }
            StringBuilder cmd = new StringBuilder("channel " + ch);
            for (String axis : new String[]{"pan", "tilt", "zoom", "iris", "focus"}) {
                if (tag(body, axis) != null) {
                    cmd.append(' ').append(axis).append(' ').append(tag(body, axis));
                }
            }
            ptz.add(cmd.toString());
            lastPtz[ch - 1] = cmd.toString();
            System.out.println("PTZ " + cmd);
            return status(1, "OK");
        } else if (get && path.equals("/ISAPI/ContentMgmt/Capabilities")) {
            return ok("<RacmCap" + XMLNS + "><isSupportZeroChan>" + zeroChannel + "</isSupportZeroChan>"
                    + "<isSupportLogSearch>true</isSupportLogSearch></RacmCap>");
        } else if (method.equals("POST") && path.equals("/ISAPI/ContentMgmt/search")) {
            return recordSearch(body);
        } else if (method.equals("POST") && path.equals("/ISAPI/ContentMgmt/logSearch")) {
            return logSearch(body);
        }
        return status(4, "Invalid Operation", 404);
    }

    private String[] recordSearch(String body) {
        String track = tag(body, "trackID");
        LocalDateTime from = zulu(tag(body, "startTime")), to = zulu(tag(body, "endTime"));
        int ch = track == null || !track.endsWith("01") ? -1 : channel(track.substring(0, track.length() - 2));
        if (ch < 0 || from == null || to == null) {
            return status(6, "Invalid XML Content", 400);
        }
        StringBuilder items = new StringBuilder();
        int n = 0;
        // Every overlapping block is returned in one answer, because maxResults and
        // searchResultPostion in the request are ignored. A Hikvision recorder pages its matches
        // and answers MORE while some are left.
        for (LocalDateTime[] r : recordings.get(ch - 1)) {
            LocalDateTime s = r[0].isAfter(from) ? r[0] : from, e = r[1] == null ? now() : r[1];
            e = e.isBefore(to) ? e : to;
            if (s.isBefore(e)) {
                n++;
                items.append("<searchMatchItem><trackID>").append(track).append("</trackID><timeSpan><startTime>")
                        .append(s.format(ZULU)).append("</startTime><endTime>").append(e.truncatedTo(ChronoUnit.SECONDS).format(ZULU))
                        .append("</endTime></timeSpan><mediaSegmentDescriptor><contentType>video</contentType>")
                        .append("</mediaSegmentDescriptor></searchMatchItem>");
            }
        }
        return ok("<CMSearchResult" + XMLNS + "><searchID>" + tag(body, "searchID") + "</searchID>"
                + "<responseStatus>true</responseStatus><responseStatusStrg>" + (n > 0 ? "OK" : "NO MATCHES")
                + "</responseStatusStrg><numOfMatches>" + n + "</numOfMatches><matchList>" + items
                + "</matchList></CMSearchResult>");
    }

    private String[] logSearch(String body) {
        String metaId = tag(body, "metaId");
        LocalDateTime from = zulu(tag(body, "startTime")), to = zulu(tag(body, "endTime"));
        if (metaId == null || !metaId.matches("log\\.(hikvision|std-cgi)\\.com") || from == null || to == null) {
            return status(6, "Invalid XML Content", 400);
        }
        // maxResults caps the matches here, but searchResultPostion is ignored and
        // responseStatusStrg is only OK or NO MATCHES. A cut-off list therefore looks complete,
        // and asking for the next page returns the same first entries. A Hikvision recorder
        // answers MORE when matches remain and starts at the position asked for.
        int max = tag(body, "maxResults") == null ? 100 : Integer.parseInt(tag(body, "maxResults"));
        StringBuilder items = new StringBuilder();
        int n = 0;
        for (LogEntry e : log) {
            LocalDateTime t = e.time().truncatedTo(ChronoUnit.SECONDS);
            if (n < max && !t.isBefore(from) && !t.isAfter(to)) {
                n++;
                items.append("<searchMatchItem><logDescriptor><metaId>").append(metaId).append('/').append(e.type())
                        .append('/').append(e.id()).append("</metaId><StartDateTime>").append(t.format(ZULU))
                        .append("</StartDateTime></logDescriptor></searchMatchItem>");
            }
        }
        return ok("<CMSearchResult" + XMLNS + "><searchID>" + tag(body, "searchID") + "</searchID>"
                + "<responseStatus>true</responseStatus><responseStatusStrg>" + (n > 0 ? "OK" : "NO MATCHES")
                + "</responseStatusStrg><numOfMatches>" + n + "</numOfMatches><matchList>" + items
                + "</matchList></CMSearchResult>");
    }

    private static String[] ok(String xml) {
        return new String[]{"200", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml};
    }

    private static String[] status(int code, String text) {
        return status(code, text, 200);
    }

    private static String[] status(int code, String text, int http) {
        return new String[]{String.valueOf(http), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ResponseStatus" + XMLNS
                + "><requestURL></requestURL><statusCode>" + code + "</statusCode><statusString>" + text
                + "</statusString></ResponseStatus>"};
    }

    private static String portStatus(String protocol, int port) {
        return "<portStatus><protocol>" + protocol + "</protocol><externalPort>" + port + "</externalPort><internalPort>"
                + port + "</internalPort><status>valid</status></portStatus>";
    }

    private static String access(int id, String protocol, int port) {
        return "<AdminAccessProtocol><id>" + id + "</id><enabled>true</enabled><protocol>" + protocol
                + "</protocol><portNo>" + port + "</portNo></AdminAccessProtocol>";
    }

    private static String ioStatus(int id, String type, boolean active) {
        return "<IOPortStatus><ioPortID>" + id + "</ioPortID><ioPortType>" + type + "</ioPortType><ioState>"
                + (active ? "active" : "inactive") + "</ioState></IOPortStatus>";
    }

    /** The channel number, or -1 if the device has no such channel. */
    private int channel(String id) {
        try {
            int c = Integer.parseInt(id);
            return c >= 1 && c <= channels ? c : -1;
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?>([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    /** "yyyy-MM-ddTHH:mm:ssZ", read as device-local time like the recorder does; null if malformed. */
    private static LocalDateTime zulu(String s) {
        return s != null && s.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ") ? LocalDateTime.parse(s, ZULU) : null;
    }

    // ---- pictures, RTSP and /SDK/playback ----

    private void draw(Graphics2D g, int w, int h, int ch, String what, LocalDateTime t, int n) {
        g.setColor(what.equals("LIVE") ? new Color(30, 60, 30) : new Color(60, 30, 30));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.ORANGE);
        g.fillRect((n * 8) % w, h - 40, 40, 30);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
        g.drawString("Camera " + ch + " " + what, 10, 30);
        g.drawString(t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), 10, 60);
        if (lastPtz[ch - 1] != null) {
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
            g.drawString("PTZ: " + lastPtz[ch - 1], 10, 90);
        }
    }

    private RtspServer.FrameSource rtspSource(String path) {
        Matcher m = LIVE.matcher(path);
        if (m.matches() && channel(m.group(1)) > 0) {
            int ch = channel(m.group(1));
            return (g, w, h, n) -> {
                draw(g, w, h, ch, "LIVE", now(), n);
                return true;
            };
        }
        m = TRACK.matcher(path);
        if (m.matches() && channel(m.group(1)) > 0) {
            int ch = channel(m.group(1));
            LocalDateTime[] cursor = {LocalDateTime.parse(m.group(2), URL_TIME)};
            LocalDateTime end = m.group(3) == null ? LocalDateTime.MAX : LocalDateTime.parse(m.group(3), URL_TIME);
            return (g, w, h, n) -> {
                LocalDateTime t = recorded(ch, cursor[0]);
                if (t == null || t.isAfter(end)) {
                    return false;
                }
                draw(g, w, h, ch, "PLAYBACK", t, n);
                cursor[0] = t.plus(1000 / FPS, ChronoUnit.MILLIS);
                return true;
            };
        }
        return null;
    }

    /** OPEN (96 bytes) was the request body; 200, the playback response, then MPEG-PS after START. */
    private void sdkPlayback(Socket socket, InputStream in, OutputStream out, ByteBuffer open)
            throws IOException, InterruptedException {
        if (open.capacity() < 84 || open.getInt(12) != 0x00030102 || channel(String.valueOf(open.getInt(32))) < 0) {
            reply(out, 400, "", "");
            return;
        }
        int ch = open.getInt(32);
        LocalDateTime from = LocalDateTime.of(open.getInt(36), open.getInt(40), open.getInt(44), open.getInt(48),
                open.getInt(52), open.getInt(56));
        LocalDateTime to = LocalDateTime.of(open.getInt(60), open.getInt(64), open.getInt(68), open.getInt(72),
                open.getInt(76), open.getInt(80));
        reply(out, 200, "", "");
        Thread.sleep(200);
        out.write(new byte[]{0, 0, 0, 16, 0x29, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        out.flush();
        while (true) { // commands: length, 8 zero bytes, command; wait for START
            ByteBuffer cmd = ByteBuffer.wrap(in.readNBytes(36));
            if (cmd.capacity() < 36) {
                return;
            }
            if (cmd.getInt(12) == 0x00030103) {
                break;
            }
        }
        Thread drain = new Thread(() -> { // keep-alives until the client closes
            try {
                while (in.read() >= 0) {
                    // ignore
                }
                socket.close();
            } catch (IOException ex) {
                // closed
            }
        }, "hikvision-stand-in-playback");
        drain.setDaemon(true);
        drain.start();
        System.out.println("playback channel " + ch + " from " + from);
        H264Encoder encoder = H264Encoder.createH264Encoder();
        BufferedImage img = new BufferedImage(RtspServer.WIDTH, RtspServer.HEIGHT, BufferedImage.TYPE_3BYTE_BGR);
        long start = System.currentTimeMillis();
        LocalDateTime t = from;
        for (int n = 0; !socket.isClosed(); n++) {
            t = recorded(ch, t);
            if (t == null || t.isAfter(to)) {
                return;
            }
            Graphics2D g = img.createGraphics();
            draw(g, img.getWidth(), img.getHeight(), ch, "PLAYBACK", t, n);
            g.dispose();
            ByteBuffer frame = encoder.encodeFrame(AWTUtil.fromBufferedImage(img, ColorSpace.YUV420J),
                    ByteBuffer.allocate(img.getWidth() * img.getHeight() * 3)).getData();
            byte[] h264 = new byte[frame.remaining()];
            frame.get(h264);
            byte[] ps = programStream(Duration.between(from, t).toMillis() * 90, h264);
            ByteBuffer packet = ByteBuffer.allocate(8 + ps.length).putInt(8 + ps.length).putInt(20).put(ps);
            out.write(packet.array());
            out.flush();
            t = t.plus(1000 / FPS, ChronoUnit.MILLIS);
            long wait = start + (n + 1) * 1000L / FPS - System.currentTimeMillis();
            if (wait > 0) {
                Thread.sleep(wait);
            }
        }
    }

    /** One MPEG-2 program stream pack: pack header with the clock, then the frame in E0 PES parts. */
    private static byte[] programStream(long scr, byte[] frame) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[]{0, 0, 1, (byte) 0xBA,
                (byte) (0x44 | ((scr >> 30) & 7) << 3 | ((scr >> 28) & 3)), (byte) (scr >> 20),
                (byte) (((scr >> 15) & 0x1F) << 3 | 4 | ((scr >> 13) & 3)), (byte) (scr >> 5),
                (byte) ((scr & 0x1F) << 3 | 4), 1, 1, (byte) 0x89, (byte) 0xC3, (byte) 0xF8});
        for (int off = 0; off < frame.length; off += 60000) {
            int len = Math.min(60000, frame.length - off);
            boolean last = off + len == frame.length;
            o.writeBytes(new byte[]{0, 0, 1, (byte) 0xE0, (byte) ((len + 4) >> 8), (byte) (len + 4),
                    (byte) 0x80, 0, 1, (byte) (last ? 0 : 0xFF)});
            o.write(frame, off, len);
        }
        return o.toByteArray();
    }
}
