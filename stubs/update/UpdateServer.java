/*
 * Stand-in for the update server that 020_core's UpdateNotifier asks two minutes after start
 * (Bundle key ServerURL in com/norteto/cms/ui/core/update/Bundle.properties,
 * default http://127.0.0.1:18089/update).
 *
 * GET /update?model=<branding>&version=<version>[&key=<serial>] answers, as its first line, the
 * download link of the latest version when the asking version is older, and nothing otherwise.
 * GET /download/... serves a short text file in place of the installer.
 *
 * Run: java stubs/update/UpdateServer.java [port=18089] [latestVersion=9.9.9]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        final String latest = args.length > 1 ? args[1] : "9.9.9";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/update", ex -> {
            Map<String, String> q = query(ex);
            System.out.println("update check " + q);
            String version = q.getOrDefault("version", "");
            String body = compare(version, latest) < 0
                    ? "http://127.0.0.1:" + port + "/download/" + q.getOrDefault("model", "cms") + "-" + latest + ".zip\n"
                    : "";
            reply(ex, body);
        });
        server.createContext("/download/", ex -> reply(ex, "stand-in installer for version " + latest + "\n"));
        server.start();
        System.out.println("update stand-in on http://127.0.0.1:" + port + "/update, latest version " + latest);
    }

    /** Compares dotted numeric versions, e.g. 1.0.0 < 1.2. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(num(x, i), num(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int num(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(kv[0], kv.length > 1 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static void reply(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
