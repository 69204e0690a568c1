// Part of the stand-ins: the Basic/Digest check and the line reading shared by the HTTP and RTSP stand-ins
// (each keeps its own user, realm and nonce).
package com.norteto.stubs.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HttpAuth {

    private HttpAuth() {
    }

    /** The 401 headers asking for Digest (qop=auth) or Basic. */
    public static String challenge(String realm, String nonce) {
        return "WWW-Authenticate: Digest realm=\"" + realm + "\", nonce=\"" + nonce
                + "\", qop=\"auth\"\r\nWWW-Authenticate: Basic realm=\"" + realm + "\"\r\n";
    }

    /**
     * Basic, or Digest over realm and nonce; uri null takes the header's uri and qop as given, else the
     * header's uri must be uri and its qop "auth".
     */
    public static boolean authorized(String user, String password, String realm, String nonce, String method,
            String uri, String auth) {
        if (auth == null) {
            return false;
        }
        if (auth.startsWith("Basic ")) {
            return new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8)
                    .equals(user + ":" + password);
        }
        Map<String, String> p = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^,\\s]+)").matcher(auth);
        while (m.find()) {
            p.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
        }
        if (uri != null && !(uri.equals(p.get("uri")) && "auth".equals(p.get("qop")))) {
            return false;
        }
        String ha1 = md5(user + ":" + realm + ":" + password), ha2 = md5(method + ":" + p.get("uri"));
        String expected = p.containsKey("qop")
                ? md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2)
                : md5(ha1 + ":" + nonce + ":" + ha2);
        return auth.startsWith("Digest ") && user.equals(p.get("username")) && nonce.equals(p.get("nonce"))
                && expected.equals(p.get("response"));
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** A line without its CR LF; at the end of the stream what was read, or null if nothing. */
    public static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return sb.length() == 0 ? null : sb.toString();
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    /** A line as {@link #readLine}; the end of the stream throws. */
    public static String line(InputStream in) throws IOException {
        String s = readLine(in);
        if (s == null) {
            throw new SocketException("closed");
        }
        return s;
    }
}
