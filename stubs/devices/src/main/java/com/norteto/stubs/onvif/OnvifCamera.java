// Stand-in for an ONVIF network camera (the device of the 016_onvif plugin): device and media service
// over SOAP 1.2 with WS-UsernameToken, a WS-Discovery reply, RTSP live.
package com.norteto.stubs.onvif;

import com.norteto.stubs.rtsp.RtspServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An ONVIF camera on 127.0.0.1: {@code /onvif/device_service} (GetCapabilities, GetDeviceInformation,
 * GetScopes) and {@code /onvif/media_service} (GetProfiles, GetStreamUri) answered from its own
 * state, every request behind a WS-UsernameToken digest (else a NotAuthorized fault); RTSP live at
 * {@code /profile/<token>}; WS-Discovery Probes on 239.255.255.250:3702 (joined on the loopback
 * device) answered with a ProbeMatch naming the device service.
 * <p>
 * Usage: {@code OnvifCamera <webport> <rtspport> <user> <password>}.
 */
public final class OnvifCamera implements Closeable {

    private static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
    private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    private static final String WSA = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
    private static final String WSD = "http://schemas.xmlsoap.org/ws/2005/04/discovery";
    private static final String NS = " xmlns:s=\"" + SOAP + "\" xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\""
            + " xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\""
            + " xmlns:ter=\"http://www.onvif.org/ver10/error\"";

    public final String user;
    public final String password;
    public String name = "ONVIF stand-in";
    public String manufacturer = "Stand-in";
    public String model = "OC-1";
    public String firmware = "1.0";
    public String serial = "OC1-0001";
    /** Profile token to profile name; each token streams at rtsp://127.0.0.1:<rtspport>/profile/<token>. */
    public final Map<String, String> profiles = new LinkedHashMap<>();

    private final HttpServer http;
    private final RtspServer rtsp;
    private final String uuid = UUID.randomUUID().toString();
    private MulticastSocket discovery;

    public OnvifCamera(int webport, int rtspport, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        profiles.put("main", "MainStream");
        profiles.put("sub", "SubStream");
        rtsp = new RtspServer(rtspport, user, password, 5, path -> {
            String token = path.replaceFirst("^/profile/", "");
            return !path.equals(token) && profiles.containsKey(token) ? RtspServer.clock(name + " " + token) : null;
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", webport), 0);
        http.createContext("/onvif/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        try {
            discovery = new MulticastSocket(3702);
            NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
            discovery.joinGroup(new InetSocketAddress("239.255.255.250", 0), lo);
            Thread t = new Thread(this::discovery, "onvif-stub-discovery");
            t.setDaemon(true);
            t.start();
        } catch (IOException ex) {
            System.out.println("ONVIF stand-in: no discovery (" + ex + ")");
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        OnvifCamera c = new OnvifCamera(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], args[3]);
        System.out.println("ONVIF camera on http://127.0.0.1:" + c.getWebPort() + "/onvif/device_service, RTSP port "
                + c.getRtspPort());
        Thread.currentThread().join();
    }

    public int getWebPort() {
        return http.getAddress().getPort();
    }

    public int getRtspPort() {
        return rtsp.getPort();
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
        int status = 200;
        String body;
        try (InputStream in = ex.getRequestBody()) {
            Element env = parse(in.readAllBytes());
            Element op = firstElement(env.getElementsByTagNameNS(SOAP, "Body").item(0));
            // Every operation here needs the WS-UsernameToken. An ONVIF device answers its
            // pre-authentication operations, such as GetSystemDateAndTime, without one.
            if (!authorized(env)) {
                status = 400;
                body = fault("ter:NotAuthorized", "Sender not Authorized");
            } else {
                body = answer(op.getLocalName(), op, "http://" + ex.getRequestHeaders().getFirst("Host") + "/onvif/");
            }
        } catch (IllegalArgumentException bad) {
            status = 400;
            body = fault("ter:InvalidArgVal", bad.getMessage());
        } catch (Exception bad) {
            status = 400;
            body = fault("ter:WellFormed", String.valueOf(bad));
        }
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope" + NS + "><s:Body>" + body
                + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        ex.sendResponseHeaders(status, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    private String answer(String op, Element request, String base) {
        StringBuilder b = new StringBuilder();
        switch (op) {
            // The request's Category is ignored. Only Device and Media capabilities come back,
            // whatever was asked.
            case "GetCapabilities":
                return "<tds:GetCapabilitiesResponse><tds:Capabilities><tt:Device><tt:XAddr>" + base + "device_service"
                        + "</tt:XAddr></tt:Device><tt:Media><tt:XAddr>" + base + "media_service</tt:XAddr>"
                        + "<tt:StreamingCapabilities><tt:RTP_RTSP_TCP>true</tt:RTP_RTSP_TCP></tt:StreamingCapabilities>"
                        + "</tt:Media></tds:Capabilities></tds:GetCapabilitiesResponse>";
            case "GetDeviceInformation":
                return "<tds:GetDeviceInformationResponse><tds:Manufacturer>" + esc(manufacturer) + "</tds:Manufacturer><tds:Model>"
                        + esc(model) + "</tds:Model><tds:FirmwareVersion>" + esc(firmware) + "</tds:FirmwareVersion><tds:SerialNumber>"
                        + esc(serial) + "</tds:SerialNumber><tds:HardwareId>" + esc(model) + "</tds:HardwareId></tds:GetDeviceInformationResponse>";
            case "GetScopes":
                for (String scope : scopes()) {
                    b.append("<tds:Scopes><tt:ScopeDef>Fixed</tt:ScopeDef><tt:ScopeItem>").append(esc(scope))
                            .append("</tt:ScopeItem></tds:Scopes>");
                }
                return "<tds:GetScopesResponse>" + b + "</tds:GetScopesResponse>";
            case "GetProfiles":
                // Each profile carries only its token and name. A device's GetProfiles reply also
                // holds the video source and encoder configurations of each profile.
                profiles.forEach((token, pname) -> b.append("<trt:Profiles fixed=\"true\" token=\"").append(esc(token))
                        .append("\"><tt:Name>").append(esc(pname)).append("</tt:Name></trt:Profiles>"));
                return "<trt:GetProfilesResponse>" + b + "</trt:GetProfilesResponse>";
            case "GetStreamUri":
                String token = text(request, "ProfileToken");
                if (!profiles.containsKey(token)) {
                    throw new IllegalArgumentException("no profile " + token);
                }
                return "<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>rtsp://127.0.0.1:" + getRtspPort() + "/profile/"
                        + esc(token) + "</tt:Uri><tt:InvalidAfterConnect>false</tt:InvalidAfterConnect><tt:InvalidAfterReboot>"
                        + "false</tt:InvalidAfterReboot><tt:Timeout>PT0S</tt:Timeout></trt:MediaUri></trt:GetStreamUriResponse>";
            // Only the five operations above are answered. Any other operation,
            // GetSystemDateAndTime among them, gets an InvalidArgVal fault with status 400.
            default:
                throw new IllegalArgumentException("action not supported: " + op);
        }
    }

    private List<String> scopes() {
        return Arrays.asList("onvif://www.onvif.org/type/video_encoder", "onvif://www.onvif.org/Profile/Streaming",
                "onvif://www.onvif.org/hardware/" + model,
                "onvif://www.onvif.org/name/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
    }

    /** WS-UsernameToken with PasswordDigest = Base64(SHA-1(nonce + created + password)). */
    private boolean authorized(Element env) throws Exception {
        String u = text(env, WSSE, "Username"), digest = text(env, WSSE, "Password");
        String nonce = text(env, WSSE, "Nonce"), created = text(env, WSU, "Created");
        if (u == null || digest == null || nonce == null || created == null || !u.equals(user)) {
            return false;
        }
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(Base64.getDecoder().decode(nonce));
        sha1.update(created.getBytes(StandardCharsets.UTF_8));
        sha1.update(password.getBytes(StandardCharsets.UTF_8));
        return MessageDigest.isEqual(sha1.digest(), Base64.getDecoder().decode(digest));
    }

    private static String fault(String subcode, String reason) {
        return "<s:Fault><s:Code><s:Value>s:Sender</s:Value><s:Subcode><s:Value>" + subcode + "</s:Value></s:Subcode></s:Code>"
                + "<s:Reason><s:Text xml:lang=\"en\">" + esc(reason) + "</s:Text></s:Reason></s:Fault>";
    }

    private void discovery() {
        byte[] buf = new byte[8192];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                discovery.receive(p);
                Element env = parse(Arrays.copyOf(buf, p.getLength()));
                // Every Probe is answered, whatever Types and Scopes it names. Under WS-Discovery,
                // a target service sends a ProbeMatch only when those match.
                if (!(WSD + "/Probe").equals(text(env, WSA, "Action"))) {
                    continue;
                }
                String reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"" + SOAP + "\" xmlns:a=\"" + WSA
                        + "\" xmlns:d=\"" + WSD + "\" xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\"><s:Header>"
                        + "<a:MessageID>uuid:" + UUID.randomUUID() + "</a:MessageID><a:RelatesTo>" + esc(text(env, WSA, "MessageID"))
                        + "</a:RelatesTo><a:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</a:To>"
                        + "<a:Action>" + WSD + "/ProbeMatches</a:Action></s:Header><s:Body><d:ProbeMatches><d:ProbeMatch>"
                        + "<a:EndpointReference><a:Address>urn:uuid:" + uuid + "</a:Address></a:EndpointReference>"
                        + "<d:Types>dn:NetworkVideoTransmitter</d:Types><d:Scopes>" + esc(String.join(" ", scopes()))
                        + "</d:Scopes><d:XAddrs>http://127.0.0.1:" + getWebPort() + "/onvif/device_service</d:XAddrs>"
                        + "<d:MetadataVersion>1</d:MetadataVersion></d:ProbeMatch></d:ProbeMatches></s:Body></s:Envelope>";
                byte[] data = reply.getBytes(StandardCharsets.UTF_8);
                discovery.send(new DatagramPacket(data, data.length, p.getSocketAddress()));
                System.out.println("ONVIF stand-in: probe answered");
            } catch (Exception ex) {
                // closed, or not a SOAP message
            }
        }
    }

    private static Element parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    private static Element firstElement(org.w3c.dom.Node parent) {
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("empty body");
    }

    private static String text(Element e, String ns, String local) {
        NodeList l = e.getElementsByTagNameNS(ns, local);
        return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
    }

    private static String text(Element e, String local) {
        return text(e, "*", local);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
