/*
 * Plays one RTSP stream per start on a daemon thread: it sends OPTIONS, DESCRIBE, SETUP with
 * interleaved TCP transport and PLAY, then reads the socket, telling '$'-framed interleaved
 * packets apart from text responses. RTP packets on the video channel are rebuilt into Annex-B
 * access units, grouped by RTP timestamp, and handed to the callback, while decode creates its
 * decoder lazily from the codec name the SDP set. The connection field is the shared stop signal:
 * stop clears it and closes the socket, and the read loop and error path report only while the
 * field still points at their own Connection.
 */
package com.norteto.cms.plugin.rtsp.common;

import com.norteto.cms.device.spi.ConnectionListener;
import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.codec.api.Codecs;
import com.norteto.codec.api.Decoder;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Video over RTSP: RTP/AVP/TCP interleaved, Basic or Digest auth, H.264 (RFC 6184: single NAL,
 * STAP-A, FU-A) joined into Annex-B frames, one per dataReceived; the SDP's sprop-parameter-sets go
 * before an IDR frame that lacks its own SPS. The server ending the stream (RTCP BYE or close) is
 * endOfStream; a transport error is connectionLost.
 */
public class RtspStreamProvider implements VideoStreamProvider {

    private static final Logger log = LoggerFactory.getLogger(RtspStreamProvider.class);
    private static final byte[] START_CODE = {0, 0, 0, 1};

    private final String url;
    private final String username;
    private final String password;
    private final ConnectionListener listener;
    /**
     * Null when built with the short constructor; run checks before writing to it.
     */
    private final AtomicReference<Object> methodHolder;
    private VideoStreamCallback callback;
    /**
     * Volatile because setupSdp writes it on the connection thread while decode reads it on the
     * caller's thread.
     */
    private volatile String codecName = H264;
    private volatile Connection connection;
    /**
     * Used only inside the synchronized decode and stop, so both see the same instance.
     */
    private Decoder decoder;

    public RtspStreamProvider(String url, String username, String password, ConnectionListener listener) {
        this(url, username, password, listener, 0, null);
    }

    /**
     * @param httpPort     the device's web port, for RTSP over HTTP, which this client does not do
     * @param methodHolder shared per device; gets the transport that worked
     */
    public RtspStreamProvider(String url, String username, String password, ConnectionListener listener,
            int httpPort, AtomicReference<Object> methodHolder) {
        this.url = url;
        this.username = username;
        this.password = password;
        this.listener = listener;
        this.methodHolder = methodHolder;
    }

    @Override
    public void initialize(VideoStreamCallback callback) {
        // Must be called before start: the connection thread calls the callback without a null
        // check, on frames and on end of stream.
        this.callback = callback;
    }

    @Override
    public String getCodecName() {
        return codecName;
    }

    @Override
    public void setPreferredResolution(int width, int height) {
        // the URL decides
    }

    @Override
    public synchronized void start() {
        // A second start while a connection is live does nothing; once stop has cleared the field,
        // start opens a new session.
        if (connection != null) return;
        connection = new Connection();
        Thread t = new Thread(connection, "RtspStreamProvider " + url);
        t.setDaemon(true);
        t.start();
    }

    @Override
    public synchronized void stop() {
        Connection c = connection;
        // The field is cleared before close, so the loop and the catch in run see connection !=
        // this and a socket error caused by stopping is not reported as connectionLost.
        connection = null;
        if (c != null) c.close();
        if (decoder != null) {
            decoder.dispose();
            decoder = null;
        }
    }

    @Override
    public synchronized boolean decode(byte[] data, BufferedImage dst) {
        if (decoder == null) {
            // The decoder follows the codec name current at the first decode; it is replaced only
            // after stop disposes it.
            decoder = Codecs.newDecoder(getCodecName());
        }
        return decoder.consumePacket(data, dst);
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            // Two lowercase hex digits per byte, e.g. byte 0x0a gives "0a", so the 16-byte digest
            // becomes 32 characters.
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String param(String header, String name) {
        // The name goes into the regex unescaped and matches case-insensitively after a word
        // boundary; a quoted value comes from group 2 without its quotes, otherwise group 1 runs
        // to a comma, semicolon or space. Example: in "Digest realm="cam", nonce=abc" realm gives
        // "cam" and nonce gives "abc"; a null header gives null.
        Matcher m = Pattern.compile("(?i)\\b" + name + "=(\"([^\"]*)\"|[^,;\\s]+)").matcher(header == null ? "" : header);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
    }

    private static final class Response {
        String status;
        final Map<String, String> headers = new HashMap<>();
        String body;

        int code() {
            // Second space-separated token of the status line: "RTSP/1.0 401 Unauthorized" gives
            // 401; a non-numeric token throws NumberFormatException, which run handles as a lost
            // connection.
            return Integer.parseInt(status.split(" ")[1]);
        }
    }

    /** One RTSP session on its own thread. */
    private final class Connection implements Runnable {

        /**
         * Created unconnected so close works even when connect never happened.
         */
        private final Socket socket = new Socket();
        private DataInputStream in;
        private OutputStream out;
        private int cseq;
        private String session;
        /**
         * Once set, every later request, keepalives included, carries an Authorization header.
         */
        private String challenge;
        private int nonceCount;
        /**
         * RTCP is expected on the next channel, rtpChannel + 1.
         */
        private int rtpChannel;
        /**
         * Decoded sprop sets, each already preceded by a start code, ready to put in front of a
         * frame.
         */
        private byte[] parameterSets;
        /**
         * Holds the NAL units of the access unit being built; frameIdr and frameSps say whether it
         * contains an IDR slice or an SPS.
         */
        private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        private int frameTs;
        private boolean frameIdr, frameSps;

        @Override
        public void run() {
            try {
                String hostPort = url.replaceFirst("^[a-zA-Z]+://([^/]*@)?", "").replaceFirst("[/?].*$", "");
                int colon = hostPort.lastIndexOf(':');
                socket.connect(colon < 0 ? new InetSocketAddress(hostPort, 554)
                        : new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1))), 10000);
                // A server silent for 30 s makes a read throw, which ends in connectionLost.
                socket.setSoTimeout(30000);
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = socket.getOutputStream();
                request("OPTIONS", url, "");
                Response describe = request("DESCRIBE", url, "Accept: application/sdp\r\n");
                String control = setupSdp(describe.body);
                // readResponse lower-cases header names; relative controls resolve against
                // Content-Base, or the request URL when it is absent.
                String base = describe.headers.getOrDefault("content-base", url);
                String track = control == null || control.equals("*") ? base
                        : control.startsWith("rtsp://") ? control
                        : base.endsWith("/") ? base + control : base + "/" + control;
                Response setup = request("SETUP", track, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n");
                String sessionHeader = setup.headers.getOrDefault("session", "");
                // "1234ABCD;timeout=60" gives "1234ABCD"; from here on send adds it as the Session
                // header, so PLAY and TEARDOWN carry it.
                session = sessionHeader.split(";")[0].trim();
                String channels = param(setup.headers.get("transport"), "interleaved");
                // The server may choose other channels: "interleaved=2-3" makes RTP 2 and RTCP 3.
                rtpChannel = channels == null ? 0 : Integer.parseInt(channels.split("-")[0]);
                String timeout = param(sessionHeader, "timeout");
                // Keepalive every half of the session timeout: timeout 60 gives 30000 ms, which is
                // also the default when the server names none.
                long keepalive = (timeout == null ? 60 : Integer.parseInt(timeout)) * 500L;
                request("PLAY", url, "Range: npt=0.000-\r\n");
                // The holder learns "TCP" only after PLAY succeeded.
                if (methodHolder != null) methodHolder.set("TCP");
                long lastSent = System.currentTimeMillis();
                while (connection == this) {
                    // Checked only between reads, so the OPTIONS goes out with the next arriving
                    // byte after the interval; it uses send, not request, because its reply
                    // arrives among media packets and is read at the branch below.
                    if (System.currentTimeMillis() - lastSent > keepalive) {
                        send("OPTIONS", url, "");
                        lastSent = System.currentTimeMillis();
                    }
                    int first = in.read();
                    if (first < 0) {
                        break;
                    } else if (first != '$') {
                        // The byte already read starts the status line, so it is passed on rather
                        // than lost.
                        readResponse(first); // keepalive answer
                        continue;
                    }
                    // Interleaved frame: '$', one channel byte, a 16-bit big-endian length, then
                    // the packet.
                    int channel = in.readUnsignedByte();
                    byte[] packet = new byte[in.readUnsignedShort()];
                    in.readFully(packet);
                    if (channel == rtpChannel) {
                        rtp(packet);
                    } else if (channel == rtpChannel + 1 && hasBye(packet)) {
                        break; // RTCP BYE
                    }
                }
                // Only a still-current connection reports; after stop, neither endOfStream nor
                // connectionLost fires.
                if (connection == this) {
                    log.debug("RTSP stream ended by the server: {}", url);
                    callback.endOfStream();
                }
            } catch (IOException | RuntimeException ex) {
                if (connection == this) {
                    log.debug("RTSP connection to {} lost", url, ex);
                    listener.connectionLost();
                }
            } finally {
                // Runs on every exit, so the session is torn down and the socket closed whether
                // the server ended it, an error occurred or stop was called.
                close();
            }
        }

        void close() {
            try {
                // TEARDOWN needs the session from SETUP; its failure is ignored because the socket
                // is closed next anyway.
                if (session != null && !socket.isClosed()) send("TEARDOWN", url, "");
            } catch (IOException ex) {
                // closing anyway
            }
            try {
                socket.close();
            } catch (IOException ex) {
                // closed
            }
        }

        /** Reads the first video section: codec, sprop-parameter-sets; returns its control. */
        private String setupSdp(String sdp) {
            String control = null;
            boolean video = false;
            // Session-level lines before any m= line are skipped because video is still false, and
            // the next m= line after a video section ends the scan.
            for (String line : sdp.split("\r?\n")) {
                if (line.startsWith("m=")) {
                    if (video) break;
                    video = line.startsWith("m=video");
                } else if (video && line.startsWith("a=rtpmap:")) {
                    String name = line.replaceFirst("^a=rtpmap:\\S+\\s+", "").split("/")[0].toUpperCase(Locale.ROOT);
                    // "a=rtpmap:96 H264/90000" gives "H264"; any name not listed falls back to
                    // H264.
                    codecName = name.equals("H265") ? HEVC : name.equals("MP4V-ES") ? MPEG4 : name.equals("JPEG") ? MJPEG : H264;
                } else if (video && line.startsWith("a=control:")) {
                    control = line.substring(10).trim();
                } else if (video && line.startsWith("a=fmtp:") && param(line, "sprop-parameter-sets") != null) {
                    ByteArrayOutputStream sets = new ByteArrayOutputStream();
                    // The comma-separated Base64 value is split, each set decoded and prefixed
                    // with a start code, so sets A,B become 00 00 00 01 A 00 00 00 01 B; bad
                    // Base64 throws and ends the session as a lost connection.
                    for (String set : line.replaceFirst("(?i)^.*\\bsprop-parameter-sets=\"?([^\";\\s]*).*$", "$1").split(",")) {
                        sets.writeBytes(START_CODE);
                        sets.writeBytes(Base64.getDecoder().decode(set.trim()));
                    }
                    parameterSets = sets.toByteArray();
                }
            }
            return control;
        }

        /** Whether any packet of a compound RTCP packet is a BYE. */
        private boolean hasBye(byte[] p) {
            // Each RTCP packet's bytes 2 and 3 give its length in 32-bit words minus one, so a
            // length of 6 means 28 bytes and the next packet starts 28 further on; type 203 in
            // byte 1 is BYE.
            for (int i = 0; i + 3 < p.length; i += 4 + (((p[i + 2] & 0xff) << 8) | (p[i + 3] & 0xff)) * 4) {
                if ((p[i + 1] & 0xff) == 203) return true;
            }
            return false;
        }

        private void rtp(byte[] p) {
            // Packets shorter than the 12-byte fixed header, and every packet of a codec other
            // than H.264, are dropped, so only H.264 reaches dataReceived.
            if (p.length < 12 || !H264.equals(codecName)) return;
            // Each CSRC counted in the low four bits of byte 0 adds 4 bytes: a count of 2 puts the
            // payload at 20.
            int off = 12 + (p[0] & 0x0f) * 4;
            if ((p[0] & 0x10) != 0 && off + 4 <= p.length) {
                // The extension header's bytes 2 and 3 count 32-bit words after its own 4 bytes: a
                // count of 1 skips 8 bytes.
                off += 4 + (((p[off + 2] & 0xff) << 8) | (p[off + 3] & 0xff)) * 4;
            }
            // With the padding bit set, the last byte says how many bytes to drop from the end.
            int end = p.length - ((p[0] & 0x20) != 0 ? p[p.length - 1] & 0xff : 0);
            if (off >= end) return;
            int ts = ((p[4] & 0xff) << 24) | ((p[5] & 0xff) << 16) | ((p[6] & 0xff) << 8) | (p[7] & 0xff);
            // A new timestamp closes the previous access unit even if its marker packet was lost.
            if (frame.size() > 0 && ts != frameTs) flush();
            frameTs = ts;
            int type = p[off] & 0x1f;
            // Types 1 to 23 are whole NAL units, copied with their header.
            if (type >= 1 && type <= 23) {
                nal(p, off, end - off);
            } else if (type == 24) { // STAP-A
                // After the one-byte STAP-A header each unit is a 16-bit size followed by the
                // unit; a size past the end is cut to what is left, and the loop stops when fewer
                // than 2 bytes remain.
                for (int i = off + 1; i + 2 <= end; ) {
                    int size = ((p[i] & 0xff) << 8) | (p[i + 1] & 0xff);
                    nal(p, i + 2, Math.min(size, end - i - 2));
                    i += 2 + size;
                }
            } else if (type == 28 && off + 2 <= end) { // FU-A
                // On the start fragment the NAL header is rebuilt from the indicator's top three
                // bits and the FU header's type: indicator 0x7c and header 0x85 give 0x65, an IDR
                // slice.
                if ((p[off + 1] & 0x80) != 0) {
                    frame.writeBytes(START_CODE);
                    frame.write((p[off] & 0xe0) | (p[off + 1] & 0x1f));
                    mark(p[off + 1] & 0x1f);
                }
                frame.write(p, off + 2, end - off - 2);
            }
            // The marker bit in byte 1 ends the access unit.
            if ((p[1] & 0x80) != 0) flush();
        }

        private void nal(byte[] p, int off, int len) {
            if (len <= 0) return;
            mark(p[off] & 0x1f);
            frame.writeBytes(START_CODE);
            frame.write(p, off, len);
        }

        private void mark(int type) {
            frameIdr |= type == 5;
            frameSps |= type == 7;
        }

        private void flush() {
            if (frame.size() == 0) return;
            ByteArrayOutputStream data = new ByteArrayOutputStream(frame.size() + 64);
            // An IDR frame without its own SPS gets the SDP sets in front; a frame carrying an SPS
            // is sent as received.
            if (frameIdr && !frameSps && parameterSets != null) data.writeBytes(parameterSets);
            data.writeBytes(frame.toByteArray());
            frame.reset();
            frameIdr = frameSps = false;
            // The Date is the arrival time, not the RTP timestamp.
            callback.dataReceived(data.toByteArray(), new Date());
        }

        /** Sends a request and reads its response; answers one 401 with credentials. */
        private Response request(String method, String uri, String headers) throws IOException {
            send(method, uri, headers);
            Response r = readResponse(in.read());
            // The first attempt goes without credentials; on 401 the challenge is stored and the
            // request sent once more with a new CSeq. With no username the 401 falls through to
            // the error below.
            if (r.code() == 401 && username != null) {
                challenge = r.headers.get("www-authenticate");
                send(method, uri, headers);
                r = readResponse(in.read());
            }
            if (r.code() != 200) {
                // Any other status, including a second 401, aborts the session through run's
                // catch.
                throw new IOException(method + " " + uri + ": " + r.status);
            }
            return r;
        }

        private void send(String method, String uri, String headers) throws IOException {
            StringBuilder sb = new StringBuilder(method).append(' ').append(uri).append(" RTSP/1.0\r\nCSeq: ")
                    .append(++cseq).append("\r\nUser-Agent: cms\r\n").append(headers);
            if (session != null) sb.append("Session: ").append(session).append("\r\n");
            if (challenge != null) sb.append("Authorization: ").append(authorization(method, uri)).append("\r\n");
            // Locked because close sends TEARDOWN from the thread calling stop while the
            // connection thread may be sending.
            synchronized (this) {
                out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }

        private String authorization(String method, String uri) {
            // Any challenge not starting with "Digest", in any case, is answered with Basic.
            if (!challenge.regionMatches(true, 0, "Digest", 0, 6)) {
                return "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
            }
            String realm = param(challenge, "realm"), nonce = param(challenge, "nonce"), qop = param(challenge, "qop");
            String opaque = param(challenge, "opaque");
            String ha1 = md5(username + ":" + realm + ":" + password), ha2 = md5(method + ":" + uri);
            StringBuilder sb = new StringBuilder("Digest username=\"").append(username).append("\", realm=\"").append(realm)
                    .append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri).append('"');
            // A qop such as "auth,auth-int" selects qop=auth; nc counts responses as eight hex
            // digits, "00000001" first.
            if (qop != null && qop.contains("auth")) {
                String nc = String.format("%08x", ++nonceCount);
                String cnonce = Long.toHexString(ThreadLocalRandom.current().nextLong());
                sb.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append("\", response=\"")
                        .append(md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)).append('"');
            } else {
                // Without qop the response is MD5(HA1:nonce:HA2).
                sb.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
            }
            return opaque == null ? sb.toString() : sb.append(", opaque=\"").append(opaque).append('"').toString();
        }

        /** Reads a response whose first byte is given, skipping interleaved packets before it. */
        private Response readResponse(int first) throws IOException {
            // Interleaved packets arriving before a response are read past and dropped, not passed
            // to rtp.
            while (first == '$') {
                in.readUnsignedByte();
                in.skipNBytes(in.readUnsignedShort());
                first = in.read();
            }
            if (first < 0) throw new IOException("closed by " + url);
            Response r = new Response();
            r.status = (char) first + readLine();
            // Headers run to the empty line; names are lower-cased so lookups use lower case, and
            // a repeated header keeps its last value, except the challenge rule below.
            for (String h = readLine(); !h.isEmpty(); h = readLine()) {
                int c = h.indexOf(':');
                if (c < 0) continue;
                String name = h.substring(0, c).trim().toLowerCase(Locale.ROOT), value = h.substring(c + 1).trim();
                // Of several challenges Digest is taken.
                if (!name.equals("www-authenticate") || !r.headers.containsKey(name) || value.startsWith("Digest")) {
                    r.headers.put(name, value);
                }
            }
            // No Content-Length means an empty body; a non-numeric one throws
            // NumberFormatException.
            byte[] body = new byte[Integer.parseInt(r.headers.getOrDefault("content-length", "0"))];
            in.readFully(body);
            r.body = new String(body, StandardCharsets.UTF_8);
            return r;
        }

        private String readLine() throws IOException {
            StringBuilder sb = new StringBuilder();
            // Each byte becomes one char; CR is dropped and LF ends the line, and end of stream
            // mid-line throws.
            for (int c = in.read(); c != '\n'; c = in.read()) {
                if (c < 0) throw new IOException("closed by " + url);
                if (c != '\r') sb.append((char) c);
            }
            return sb.toString();
        }
    }
}
