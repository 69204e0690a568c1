/*
 * Runs each GET on a shared cached thread pool, opening a socket per attempt, writing the request
 * by hand and parsing the status line and headers itself. At most two attempts are made: a 401
 * carrying a challenge stores it and resets the nonce count, and the next attempt sends an
 * Authorization built from it by authorization. The challenge and count are shared by all requests
 * of one client and guarded by its lock. Chunked bodies are read through dechunked, and the result
 * goes to HttpResult as a status, a whole body string or, for connections, lines fed to a
 * ConnectionCallback. Connection failures and timeouts become unreachable, any other failure
 * error.
 */
package com.norteto.util.http.netty;

import com.norteto.util.thread.EvenMoreExecutors;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asynchronous HTTP/1.1 GETs to one host, each on its own connection ("Connection: close"). The
 * path goes out as given. A 401 challenge (Digest, else Basic) is answered with the credentials
 * and remembered for the next requests; a 401 reaches the result only when they are refused.
 * Results are called on the client's threads, never on the caller's.
 */
public class HttpClient {

    private static final Logger log = LoggerFactory.getLogger(HttpClient.class);
    /**
     * Shared by every client; a cached pool adds a thread whenever all are busy.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(
            EvenMoreExecutors.namedThreadFactory("HttpClient", EvenMoreExecutors.mainThreadGroup()));

    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final int timeoutMillis;
    private String challenge; // the last WWW-Authenticate, guarded by this
    /**
     * Digest responses sent under the current challenge, reset to 0 when a new challenge arrives.
     */
    private int nonceCount;

    public HttpClient(String host, int port, String username, String password, int timeoutMillis) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.timeoutMillis = timeoutMillis;
    }

    public void startGetRequest(String path, HttpResult result) {
        EXECUTOR.execute(() -> get(path, result, null));
    }

    /** Like a request, but a 2xx body is handed to the callback line by line until it ends. */
    public void startGetConnection(String path, HttpResult result, ConnectionCallback callback) {
        EXECUTOR.execute(() -> get(path, result, callback));
    }

    private void get(String path, HttpResult result, ConnectionCallback callback) {
        Socket socket = null;
        try {
            // Starting at 401 enters the loop; it ends on any other code or after the second
            // attempt.
            int code = 401;
            String length = null;
            InputStream in = null;
            for (int attempt = 0; attempt < 2 && code == 401; attempt++) {
                // Each attempt gets its own socket, as the request asks the server to close it.
                if (socket != null) {
                    socket.close();
                }
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), timeoutMillis);
                // The same timeout bounds the connect and each read.
                socket.setSoTimeout(timeoutMillis);
                String auth = authorization(path);
                socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n"
                        + (auth == null ? "" : "Authorization: " + auth + "\r\n") + "Connection: close\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                in = new BufferedInputStream(socket.getInputStream());
                // A status line "HTTP/1.1 200 OK" splits to "200"; a malformed line throws a
                // RuntimeException that ends as error.
                code = Integer.parseInt(readLine(in).split(" ")[1]);
                String offered = null;
                boolean chunked = false;
                length = null;
                // Headers end at the first empty line.
                for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                    int colon = h.indexOf(':');
                    // A line without a colon gets an empty name, since colon is -1, and matches no
                    // header.
                    String name = h.substring(0, Math.max(colon, 0)).trim();
                    String value = h.substring(colon + 1).trim();
                    // The first challenge is kept unless a later Digest one comes, so Digest wins
                    // over Basic.
                    if (name.equalsIgnoreCase("WWW-Authenticate") && (offered == null || value.startsWith("Digest"))) {
                        offered = value;
                    } else if (name.equalsIgnoreCase("Content-Length")) {
                        length = value;
                    } else if (name.equalsIgnoreCase("Transfer-Encoding")) {
                        chunked = value.toLowerCase(Locale.ROOT).contains("chunked");
                    }
                }
                if (chunked) {
                    in = dechunked(in);
                    // Content-Length does not describe a chunked body, which ends at its last
                    // chunk.
                    length = null;
                }
                // A 401 without a challenge keeps the stored one, so the retry sends the same kind
                // of header.
                if (code == 401 && offered != null) {
                    synchronized (this) {
                        challenge = offered;
                        nonceCount = 0;
                    }
                }
            }
            if (code / 100 != 2) {
                result.status(code);
            } else if (callback == null) {
                // Without a length the body is read until the connection closes or the last chunk.
                byte[] body = length == null ? in.readAllBytes() : in.readNBytes(Integer.parseInt(length));
                result.okay(new String(body, StandardCharsets.UTF_8));
            } else {
                // stream closes the socket itself; the close in finally then does nothing more.
                stream(socket, in, callback);
            }
        } catch (SocketTimeoutException | UnknownHostException | ConnectException | NoRouteToHostException ex) {
            // Timeouts and failures to resolve or reach the host count as unreachable.
            log.debug("{}:{}{} unreachable: {}", host, port, path, ex.toString());
            result.unreachable();
        } catch (IOException | RuntimeException ex) {
            log.debug("{}:{}{} failed: {}", host, port, path, ex.toString());
            result.error();
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {
                    // closed anyway
                }
            }
        }
    }

    private static void stream(Socket socket, InputStream in, ConnectionCallback callback) throws IOException {
        // Long-lived streams get no read timeout; the Runnable passed to begin closes the socket
        // to end them.
        socket.setSoTimeout(0);
        callback.begin(() -> {
            try {
                socket.close();
            } catch (IOException ex) {
                // closed anyway
            }
        });
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                callback.lineReceived(line);
            }
        } catch (IOException ex) {
            // closed by either side
        } finally {
            socket.close();
            // Runs once however the loop ends, by end of body or by a close from either side.
            callback.closed();
        }
    }

    private static InputStream dechunked(InputStream in) {
        return new InputStream() {
            private long left;
            private boolean first = true;
            private boolean done;

            // After the first chunk, the CRLF closing the last chunk's data is skipped before the
            // next size line; the hex size ends at any ";", e.g. "1a;x" gives 26, and 0 marks the
            // end.
            private boolean next() throws IOException {
                if (done) {
                    return false;
                }
                if (!first) {
                    readLine(in);
                }
                first = false;
                left = Long.parseLong(readLine(in).split(";")[0].trim(), 16);
                done = left == 0;
                return !done;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) {
                    return 0;
                }
                if (left == 0 && !next()) {
                    return -1;
                }
                // Never reads past the current chunk.
                int n = in.read(b, off, (int) Math.min(len, left));
                // End of input inside a chunk is an error, not end of body.
                if (n < 0) {
                    throw new IOException("connection closed");
                }
                left -= n;
                return n;
            }

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                // Masking to 0-255 keeps a 0xff byte from reading as -1.
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }
        };
    }

    private synchronized String authorization(String path) {
        if (challenge == null) {
            return null;
        }
        // Compares the first six characters ignoring case; anything not Digest is answered with
        // Basic.
        if (!challenge.regionMatches(true, 0, "Digest", 0, 6)) {
            return "Basic " + Base64.getEncoder().encodeToString(
                    (username + ":" + password).getBytes(StandardCharsets.UTF_8));
        }
        String realm = param("realm"), nonce = param("nonce"), qop = param("qop"), opaque = param("opaque");
        // HA1 covers user, realm and password, HA2 the method and path, as MD5 Digest defines.
        String ha1 = md5(username + ":" + realm + ":" + password), ha2 = md5("GET:" + path);
        // Eight hex digits, one more per header built, e.g. 00000001 first.
        String nc = String.format("%08x", ++nonceCount);
        String cnonce = Long.toHexString(ThreadLocalRandom.current().nextLong());
        // Without qop the response omits nc and cnonce.
        boolean auth = qop != null && qop.contains("auth");
        String response = auth ? md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)
                : md5(ha1 + ":" + nonce + ":" + ha2);
        return "Digest username=\"" + username + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\""
                + path + "\", response=\"" + response + "\""
                + (auth ? ", qop=auth, nc=" + nc + ", cnonce=\"" + cnonce + "\"" : "")
                + (opaque != null ? ", opaque=\"" + opaque + "\"" : "");
    }

    private String param(String name) {
        // Matches a quoted or bare value: realm="cam" gives group 2 cam, qop=auth gives group 1
        // auth.
        Matcher m = Pattern.compile("(?i)\\b" + name + "=(\"([^\"]*)\"|[^,\\s]+)").matcher(challenge);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                // Two lowercase hex digits per byte make a 32-character digest.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Reads up to LF and drops CR; end of input before LF throws.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }
}
