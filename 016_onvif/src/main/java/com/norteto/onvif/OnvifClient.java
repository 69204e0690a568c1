/*
 * Speaks SOAP 1.2 over HTTP to an ONVIF device. call wraps a request body in an envelope, adds a
 * fresh UsernameToken header when a username is set, posts it, and returns the first element in
 * the reply's Body. init must run first: it keeps a Device on the endpoint and a Media on the
 * reported media address. Until it runs, both getters return null. Device and Media share this
 * client's credentials and read replies through the static text and elements helpers.
 */
package com.norteto.onvif;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.codec.digest.DigestUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * ONVIF client: SOAP 1.2 over HTTP, authenticated with a WS-UsernameToken (password digest) when
 * credentials are given. A SOAP fault throws {@link SOAPFaultException}; a transport failure throws
 * {@link WebServiceException} with the IOException as cause; any other reply a plain
 * {@link WebServiceException}.
 */
public class OnvifClient {

    /**
     * Namespaces of the device service, the media service and the schema types, which Device and
     * Media use to build requests and to find reply elements.
     */
    static final String TDS = "http://www.onvif.org/ver10/device/wsdl";
    static final String TRT = "http://www.onvif.org/ver10/media/wsdl";
    static final String TT = "http://www.onvif.org/ver10/schema";
    private static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
    private static final String WSS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-";
    private static final int TIMEOUT = 10000;
    /**
     * One shared generator for the 16-byte nonce of every request that carries credentials.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final URL endpoint;
    private final String username;
    private final String password;
    /**
     * Both stay null until init runs. media also stays null when the capabilities list no media
     * service.
     */
    private Device device;
    private Media media;

    public OnvifClient(URL endpoint) {
        this(endpoint, null, null);
    }

    public OnvifClient(URL endpoint, String username, String password) {
        this.endpoint = endpoint;
        this.username = username;
        this.password = password;
    }

    /** Asks the device service for its capabilities and finds the media service. */
    public void init() {
        Element caps = call(endpoint, "<tds:GetCapabilities xmlns:tds=\"" + TDS + "\"><tds:Category>All</tds:Category></tds:GetCapabilities>");
        device = new Device(this, endpoint);
        NodeList m = caps.getElementsByTagNameNS(TT, "Media");
        // Takes the XAddr text from the first tt:Media element found anywhere in the capabilities
        // reply.
        String xaddr = m.getLength() == 0 ? null : text((Element) m.item(0), TT, "XAddr");
        try {
            media = xaddr == null ? null : new Media(this, new URL(xaddr));
        } catch (IOException ex) {
            throw new WebServiceException("bad media address " + xaddr);
        }
    }

    public Device getDevice() {
        return device;
    }

    /** The media service, or null if the device has none. */
    public Media getMedia() {
        return media;
    }

    public URL getEndpoint() {
        return endpoint;
    }

    /** The URI with the host of the endpoint in place of its own (devices behind NAT report their inner address). */
    public static String replaceIpAddress(String uri, String endpoint) {
        try {
            URI u = new URI(uri);
            // Keeps the scheme, user info, port, path, query and fragment of uri and swaps in only
            // the host of endpoint. For example, a stream uri on port 554 with an inner host comes
            // back with the endpoint's host, still on port 554.
            return new URI(u.getScheme(), u.getUserInfo(), new URI(endpoint).getHost(), u.getPort(),
                    u.getPath(), u.getQuery(), u.getFragment()).toString();
        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /** Posts one SOAP request and returns the first element of the reply's body. */
    Element call(URL url, String body) {
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"" + SOAP + "\">"
                + security() + "<s:Body>" + body + "</s:Body></s:Envelope>";
        try {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(TIMEOUT);
            c.setReadTimeout(TIMEOUT);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(envelope.getBytes(StandardCharsets.UTF_8));
            }
            int status = c.getResponseCode();
            // getInputStream throws on 4xx and 5xx replies, so those replies are read from the
            // error stream, which is null when the reply has no body.
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            if (in == null) {
                throw new WebServiceException("HTTP status code " + status);
            }
            Element reply;
            try (InputStream is = in) {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                // Any reply containing a DOCTYPE is rejected, and that parse failure becomes a
                // WebServiceException with the status in its message.
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                reply = f.newDocumentBuilder().parse(is).getDocumentElement();
            } catch (SAXException | ParserConfigurationException ex) {
                throw new WebServiceException("HTTP status code " + status, ex);
            }
            // Faults are checked before the status. A 500 reply carrying a SOAP fault therefore
            // throws SOAPFaultException with its Text as the reason, while a 401 without a fault
            // ends in the status exception below.
            NodeList fault = reply.getElementsByTagNameNS(SOAP, "Fault");
            if (fault.getLength() > 0) {
                throw new SOAPFaultException(fault(text((Element) fault.item(0), SOAP, "Text")));
            }
            NodeList b = reply.getElementsByTagNameNS(SOAP, "Body");
            // Any status other than 200 is refused here, including other 2xx codes that came with
            // a readable body.
            if (status != 200 || b.getLength() == 0) {
                throw new WebServiceException("HTTP status code " + status);
            }
            for (org.w3c.dom.Node n = b.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    return (Element) n;
                }
            }
            throw new WebServiceException("empty SOAP body");
        } catch (IOException ex) {
            throw new WebServiceException(ex);
        }
    }

    private String security() {
        if (username == null) {
            return "";
        }
        // The password digest is the Base64 of SHA-1 over the nonce bytes, the Created string and
        // the password, in that order, as the UsernameToken profile defines. The device must
        // compute the same bytes, so changing the order or the Created format makes authentication
        // fail. password must be non-null whenever username is set.
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        // Whole seconds in ISO-8601 UTC, ending in Z.
        String created = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        MessageDigest sha1 = DigestUtils.getSha1Digest();
        sha1.update(nonce);
        sha1.update(created.getBytes(StandardCharsets.UTF_8));
        sha1.update(password.getBytes(StandardCharsets.UTF_8));
        return "<s:Header><wsse:Security s:mustUnderstand=\"1\" xmlns:wsse=\"" + WSS + "wssecurity-secext-1.0.xsd\" xmlns:wsu=\""
                + WSS + "wssecurity-utility-1.0.xsd\"><wsse:UsernameToken><wsse:Username>" + escape(username)
                + "</wsse:Username><wsse:Password Type=\"" + WSS + "username-token-profile-1.0#PasswordDigest\">"
                + Base64.getEncoder().encodeToString(sha1.digest()) + "</wsse:Password><wsse:Nonce EncodingType=\""
                + WSS + "soap-message-security-1.0#Base64Binary\">" + Base64.getEncoder().encodeToString(nonce)
                + "</wsse:Nonce><wsu:Created>" + created + "</wsu:Created></wsse:UsernameToken></wsse:Security></s:Header>";
    }

    static String escape(String s) {
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again: a<b&c becomes a&lt;b&amp;c.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Trimmed text of the first descendant ns:name of e, or null. */
    static String text(Element e, String ns, String name) {
        NodeList l = e.getElementsByTagNameNS(ns, name);
        return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
    }

    static List<Element> elements(Element e, String ns, String name) {
        // Matches come from all descendants in document order, nested ones included, copied out of
        // the NodeList into a plain list.
        NodeList l = e.getElementsByTagNameNS(ns, name);
        List<Element> ret = new ArrayList<>(l.getLength());
        for (int i = 0; i < l.getLength(); i++) {
            ret.add((Element) l.item(i));
        }
        return ret;
    }

    /** A SOAPFault that carries only the fault's reason, for {@link SOAPFaultException}. */
    private static SOAPFault fault(String reason) {
        return (SOAPFault) Proxy.newProxyInstance(SOAPFault.class.getClassLoader(), new Class<?>[]{SOAPFault.class},
                (p, m, a) -> m.getReturnType() == String.class ? reason : null);
    }
}
