/*
 * Connects to one ONVIF camera over SOAP and hands out an RTSP live stream for it. The constructor
 * reads the connection settings, and getSettings writes them back in the same keys. initialize
 * must run before connect, because connect reports model, serial and name through the stored
 * callback. connect builds the OnvifClient that getMediaUri and LiveVideo rely on, so a stream can
 * only be opened between a successful connect and disconnect. The RTSP port is shared state: it is
 * taken from the stream URI unless pinned by "rtspport.force".
 */
package com.norteto.cms.plugin.onvif;

import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.device.spi.LiveVideoCookie;
import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.cms.plugin.rtsp.common.RtspStreamProvider;
import com.norteto.onvif.OnvifClient;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.onvif.ver10.schema.MediaUri;
import org.onvif.ver10.schema.Profile;
import org.onvif.ver10.schema.Scope;
import org.onvif.ver10.schema.StreamSetup;
import org.onvif.ver10.schema.StreamType;
import org.onvif.ver10.schema.Transport;
import org.onvif.ver10.schema.TransportProtocol;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnvifDeviceProvider implements DeviceProvider {

    private static final Logger log = LoggerFactory.getLogger(OnvifDeviceProvider.class);
    
    private static final String DEFAULT_PATH = "/onvif/device_service";
    private static final String NAME_SCOPE = "onvif://www.onvif.org/name/";
    private static final int DEFAULT_RTSP_PORT = 554;
    
    private final String address;
    private final int webport;
    private final String username;
    private final String password;
    
    private DeviceCallback callback;
    private OnvifClient client;
    private int rtspport;
    private final boolean rtspportPin;
    
    /**
     * The port comes from "rtspport.force" if present, else from "rtspport.info", else 554. A
     * missing or non-numeric "webport" makes parseInt throw here.
     */
    OnvifDeviceProvider(Map<String, String> connectionSettings) {
        this.address = connectionSettings.get("address");
        this.username = connectionSettings.get("username");
        this.password = connectionSettings.get("password");
        this.webport = Integer.parseInt(connectionSettings.get("webport"));
        this.rtspport = Integer.parseInt(connectionSettings.getOrDefault("rtspport.force",
                connectionSettings.getOrDefault("rtspport.info", String.valueOf(DEFAULT_RTSP_PORT))));
        this.rtspportPin = connectionSettings.containsKey("rtspport.force");
    }

    @Override
    public void initialize(DeviceCallback callback) {
        this.callback = callback;
        callback.addContent(new LiveVideo());
    }

    @Override
    public Map<String, String> getSettings() {
        // Credentials are written only as a pair, matching connect, which uses authentication only
        // when both are non-null.
        Map<String, String> ret = new HashMap<>(5);
        ret.put("type", "onvif");
        ret.put("address", address);
        ret.put("webport", Integer.toString(webport));
        if (username != null && password != null) {
            ret.put("username", username);
            ret.put("password", password);
        }
        ret.put("rtspport.info", String.valueOf(rtspport));
        // Copies the current port, so a pinned port round-trips unchanged through the constructor.
        if (rtspportPin)
            ret.put("rtspport.force", ret.get("rtspport.info"));
        return ret;
    }

    @Override
    public String getDefaultName() {
        return NbBundle.getMessage(OnvifDeviceProvider.class, "DefaultName");
    }

    @Override
    public Device.Status connect(boolean collectDetails) {
        try {
            String wpStr = webport == 80 ? "" : ":" + webport;
            URL url = new URL("http://" + address + wpStr + DEFAULT_PATH);
            if (username != null && password != null)
                client = new OnvifClient(url, username, password);
            else
                client = new OnvifClient(url);
            // Any failure in init falls to the catch blocks below and becomes a status rather than
            // an exception.
            client.init();
            if (collectDetails) {
                // A SOAP fault while reading details is swallowed here, so it does not turn the
                // whole connect into UNAUTHORIZED.
                try {
                    com.norteto.onvif.Device dev = client.getDevice();
                    Holder<String> manu = new Holder<>();
                    Holder<String> model = new Holder<>();
                    Holder<String> firmware = new Holder<>();
                    Holder<String> serial = new Holder<>();
                    Holder<String> hardware = new Holder<>();
                    dev.getDeviceInformation(manu, model, firmware, serial, hardware);
                    callback.setModelName(model.value);
                    callback.setSerialNumber(serial.value);
                    List<Scope> scopes = dev.getScopes();
                    for (Scope s : scopes) {
                        if (s.getScopeItem().startsWith(NAME_SCOPE)) {
                            String name = s.getScopeItem().substring(NAME_SCOPE.length());
                            callback.setRemoteName(URLDecoder.decode(name, "UTF-8"));
                        }
                    }
                } catch (SOAPFaultException ex) {
                    // some devices return SOAP error if role "user" is used
                    log.debug("Got SOAP fault while trying to describe device (probably low user level)", ex);
                }
                if (client.getMedia() != null) {
                    // The returned URI is discarded. The call is made for its side effect of
                    // updating rtspport from the stream URI. If the device has no profiles, get(0)
                    // throws and connect returns UNREACHABLE.
                    getMediaUri();
                    callback.changeChannelsSize(1);
                }
            }
            return Device.Status.SUCCESS;
        } catch (SOAPFaultException ex) {
            log.debug("Got SOAP fault (probably wrong credentials)", ex);
            return Device.Status.UNAUTHORIZED;
        } catch (WebServiceException ex) {
            log.debug("Got WebServiceException", ex);
            // An I/O cause means the device could not be reached. Any other web-service failure
            // means it answered in a way the client could not use.
            if (ex.getCause() instanceof IOException) {
                return Device.Status.UNREACHABLE;
            } else {
                return Device.Status.INCOMPATIBLE;
            }
        } catch (Exception ex) {
            log.warn("Unexpected exception", ex);
            return Device.Status.UNREACHABLE;
        }
    }

    @Override
    public void disconnect() {
        client = null;
    }
    
    /**
     * Asks the first media profile for an RTP unicast stream tunnelled over HTTP. It needs a
     * non-null client, so it must run after connect and before disconnect.
     */
    private String getMediaUri() {
        List<Profile> profiles = client.getMedia().getProfiles();
        Transport transport = new Transport();
        transport.setProtocol(TransportProtocol.HTTP);
        StreamSetup streamSetup = new StreamSetup();
        streamSetup.setStream(StreamType.RTP_UNICAST);
        streamSetup.setTransport(transport);
        MediaUri uri = client.getMedia().getStreamUri(streamSetup, profiles.get(0).getToken());
        if (!rtspportPin) {
            try {
                int port = new URI(uri.getUri()).getPort();
                rtspport = (port < 0) ? DEFAULT_RTSP_PORT : port;
            } catch (URISyntaxException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
        // The host in the device's URI is replaced using the client endpoint, so the stream is
        // opened through the address the camera was reached at.
        return OnvifClient.replaceIpAddress(uri.getUri(), client.getEndpoint().toString());
    }
    
    /**
     * Registered with the callback in initialize. It builds a fresh stream URI each time a stream
     * is requested.
     */
    private class LiveVideo implements LiveVideoCookie {

        @Override
        public VideoStreamProvider getVideoStreamProvider(int channel) {
            String uri = getMediaUri();
            // With a pinned port, the host and port are rebuilt from the configured address and
            // rtspport, keeping the path and query. If the rebuild fails, the unmodified URI is
            // used.
            if (rtspportPin) {
                try {
                    log.debug("Orig. media URI: {}", uri);
                    URI origUri = new URI(uri);
                    URI newUri = new URI(
                            origUri.getScheme(),
                            origUri.getUserInfo(),
                            address,
                            rtspport,
                            origUri.getPath(),
                            origUri.getQuery(),
                            origUri.getFragment());
                    uri = newUri.toString();
                } catch (URISyntaxException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
            log.debug("Opening media URI: {}", uri);
            return new RtspStreamProvider(uri, username, password, callback);
        }
        
    }

}
