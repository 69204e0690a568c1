/*
 * Finds ONVIF cameras by multicasting a WS-Discovery Probe and turning matching replies into
 * connection settings. The skeleton base class drives the exchange: it sends the bytes from
 * getSearchMessage and passes each reply to parseResponseMessage. The messageId field links the
 * two, because a reply is accepted only if its RelatesTo equals the ID of the latest probe.
 * Replies are read with a namespace-aware DOM parser and XPath, using the prefixes supplied by
 * WsDiscoveryContext.
 */
package com.norteto.cms.plugin.onvif;

import com.norteto.cms.device.skeleton.BroadcastDiscoveryProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class OnvifDiscoveryProvider extends BroadcastDiscoveryProvider {

    private static final Logger log = LoggerFactory.getLogger(OnvifDiscoveryProvider.class);
    
    private static final Charset CHARSET = Charset.forName("US-ASCII");
    private static final String PROBE_MATCHES = "http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches";
    
    /**
     * Replaced on every probe, so replies to an earlier probe no longer match. It stays null until
     * the first probe is built; a reply parsed before then throws inside the try and yields null.
     */
    private String messageId;

    @Override
    protected String getIp() {
        return "239.255.255.250";
    }

    @Override
    protected int getSearchPort() {
        return 3702;
    }

    @Override
    protected byte[] getSearchMessage(int port) {
        // The probe asks only for devices of type NetworkVideoTransmitter in the ONVIF network
        // namespace.
        messageId = "uuid:" + UUID.randomUUID();
        String res = "<s:Envelope "
            + "xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" "
            + "xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" "
            + "xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\">"
            + "<s:Header>"
                + "<a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</a:Action>"
                + "<a:MessageID>" + messageId + "</a:MessageID>"
                + "<a:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</a:To>"
            + "</s:Header>"
            + "<s:Body>"
                + "<d:Probe>"
                    + "<d:Types xmlns=\"http://www.onvif.org/ver10/network/wsdl\">NetworkVideoTransmitter</d:Types>"
                + "</d:Probe>"
            + "</s:Body>"
            + "</s:Envelope>";
        log.trace("Sending probe request...");
        log.trace("MessageID is: {}", messageId);
        // Every character of the message is ASCII, including the random UUID, so this encoding
        // loses nothing.
        return res.getBytes(CHARSET);
    }

    @Override
    protected Integer getReceivePort() {
        return null;
    }

    @Override
    protected int getResponseMessageLength() {
        return 2000;
    }

    @Override
    protected Map<String, String> parseResponseMessage(InetAddress responseAddress, byte[] responseData) {
        log.trace("Parsing probe response...");
        try {
            Document doc = bytesToXml(responseData, true);
            XPath xpath = XPathFactory.newInstance().newXPath();
            xpath.setNamespaceContext(new WsDiscoveryContext());
            // XPath evaluate returns an empty string for a missing node, so the equals checks
            // below never see null.
            String action = xpath.evaluate("/s:Envelope/s:Header/a:Action", doc);
            log.trace("Action is: {}", action);
            String relatesTo = xpath.evaluate("/s:Envelope/s:Header/a:RelatesTo", doc);
            log.trace("RelatesTo is: {}", relatesTo);
            if (PROBE_MATCHES.equals(action)
                    && messageId.equals(relatesTo)) {
                String xAddrs = xpath.evaluate(
                        "/s:Envelope/s:Body/d:ProbeMatches/d:ProbeMatch/d:XAddrs",
                        doc);
                log.trace("XAddrs is: {}", xAddrs);
                List<String> urlsStr = Arrays.asList(xAddrs.split(" "));
                URL url = new URL(urlsStr.get(urlsStr.size() - 1));
                log.trace("Chosen URL is: {}", url);
                Map<String, String> ret = new HashMap<>();
                ret.put("type", "onvif");
                ret.put("address", url.getHost());
                ret.put("webport", Integer.toString(url.getPort() != -1
                        ? url.getPort()
                        : url.getDefaultPort()));
                // Credentials are not part of the discovery reply, so fixed values are filled in
                // for the later connect.
                ret.put("username", "admin");
                ret.put("password", "admin");
                log.trace("Discovered device settings are: {}", ret);
                return ret;
            } else {
                return null;
            }
        } catch (Exception ex) {
            log.debug("Unable to parse WS-Discovery response", ex);
            return null;
        }
    }

    @Override
    protected String[] characterizingKeys() {
        // These are the settings taken from the reply. The fixed credentials are not among them.
        return new String[] {"type", "address", "webport"};
    }
    
    private static Document bytesToXml(byte[] data, boolean namespaceAware)
            throws ParserConfigurationException, SAXException, IOException {
        
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        domFactory.setNamespaceAware(namespaceAware);
        // responses come from the network; refuse DTDs and external entities
        domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = domFactory.newDocumentBuilder();
        return builder.parse(new ByteArrayInputStream(data));
    }
    
    /**
     * Resolves only the s, a and d prefixes used in the XPath expressions above, and returns the
     * empty string for any other prefix. The reverse lookups are not needed for evaluation and
     * throw.
     */
    private static class WsDiscoveryContext implements NamespaceContext {
        
        @Override
        public String getNamespaceURI(String prefix) {
            if ("s".equals(prefix)) {
                return "http://www.w3.org/2003/05/soap-envelope";
            } else if ("a".equals(prefix)) {
                return "http://schemas.xmlsoap.org/ws/2004/08/addressing";
            } else if ("d".equals(prefix)) {
                return "http://schemas.xmlsoap.org/ws/2005/04/discovery";
            } else {
                return "";
            }
        }

        @Override
        public String getPrefix(String namespaceURI) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public Iterator getPrefixes(String namespaceURI) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
        
    }

}
