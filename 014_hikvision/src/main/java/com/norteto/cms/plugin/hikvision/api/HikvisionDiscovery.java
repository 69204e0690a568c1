/*
 * Queries a video recorder's ISAPI HTTP endpoints and caches what it reports: device identity,
 * RTSP port, analog and IP video channels, PTZ flags, motion-event upload settings, alarm inputs
 * and outputs, and zero-channel support. discovery() runs the fetch steps in a fixed order, and
 * each step overwrites its own fields from XML replies parsed with HikvisionXmlUtil and
 * XPathUtils. The getters then return those cached fields, which stay null until the matching
 * fetch has run. connect() is a separate probe that maps the HTTP status of one request to a
 * Device.Status. Besides caching, fetchInfo copies model and firmware details into the shared
 * device info held by the CertifierInfoProvider.
 */
package com.norteto.cms.plugin.hikvision.api;

import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.util.certifier.CertifierInfoProvider;
import com.norteto.cms.plugin.hikvision.HikvisionPlugin;
import com.norteto.cms.plugin.hikvision.event.EventType;
import com.norteto.cms.plugin.hikvision.http.HttpService;
import com.norteto.cms.plugin.hikvision.xml.HikvisionXmlUtil;
import com.norteto.util.xml.xpath.XPathUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.openide.util.Lookup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Discover services on Hikvision NVR/DVR.
 *
 */
public class HikvisionDiscovery {

    private static final Logger log = LoggerFactory.getLogger(HikvisionDiscovery.class);

    /**
     * Every resource path is built by concatenating these constants. For example,
     * CHANNELS_RESOURCES becomes "/ISAPI/System/Video/inputs/channels" and IP_CHANNELS_RESOURCES
     * becomes "/ISAPI/ContentMgmt/InputProxy/channels".
     */
    private static final String SERVICES                      = "/ISAPI";
    private static final String SYSTEM_RESOURCES              = SERVICES + "/System";
    private static final String CONTENTMGMT_RESOURCES         = SERVICES + "/ContentMgmt";
    private static final String STATUS                        = SYSTEM_RESOURCES + "/status";
    private static final String CHANNELS_RESOURCES            = SYSTEM_RESOURCES + "/Video/inputs/channels";
    private static final String IP_CHANNELS_RESOURCES         = CONTENTMGMT_RESOURCES + "/InputProxy/channels";
    private static final String CAPABILITIES                  = CONTENTMGMT_RESOURCES + "/Capabilities";
    private static final String CHANNELS_PTZ_RESOURCES        = SERVICES + "/PTZCtrl/channels";
    private static final String IO_RESOURCES                  = SYSTEM_RESOURCES + "/IO";
    private static final String INPUTS                        = IO_RESOURCES + "/inputs";
    private static final String OUTPUTS                       = IO_RESOURCES + "/outputs";
    private static final String EVENTS                        = SERVICES + "/Event";
    private static final String EVENTS_TRIGGERS               = EVENTS + "/triggers";
    /**
     * Read only when the configured address equals the NAT router's WAN address reported here.
     * Otherwise the admin access list below supplies the ports.
     */
    private static final String NETWORK_WAN_PORTS             = SYSTEM_RESOURCES + "/Network/UPnP/ports/status";
    private static final String NETWORK_LAN_PORTS             = SERVICES + "/Security/adminAccesses";

    private final HttpService httpService;
    /**
     * Set once and compared in fetchInfo with the reported WAN address to decide which port list
     * to read.
     */
    private final String address;
    private String remoteName;
    private String modelName;
    private String serialNumber;
    private String deviceType;
    private String rtspPort;
    /**
     * Parallel arrays indexed with analog channels first and IP channels after them. channelsPtz
     * is sized from the PTZ reply, so its length can differ from the others.
     */
    private String[] channelsId;
    private String[] channelsIdForPlayback;
    private String[] channelsName;
    private boolean[] channelsEnable;
    private ChannelType[] channelsType;
    private boolean[] channelsPtz;
    /**
     * Filled from three separate XPath queries, so their lengths depend only on how many nodes of
     * each kind the reply holds.
     */
    private String[] inputsId;
    private String[] inputsName;
    private boolean[] inputsEnable;
    private String[] outputsId;
    /**
     * Maps each output id to its name. A duplicate id keeps the name of its last occurrence.
     */
    private Map<String, String> outputsName;
    private ZeroChannelSupport zeroChannelSupported;
    /**
     * Keyed by channel id. A channel whose notification request threw an IOException gets no
     * entry.
     */
    private Map<String, Boolean> motionEventsUpload;
    private final CertifierInfoProvider certifierInfoProvider;
    private String firmwareVersion;
    private String firmwareBuildDate;

    /**
     * Sends no requests; discovery() must run before any getter returns data.
     */
    public HikvisionDiscovery(HttpService httpService, String address, CertifierInfoProvider certifierInfoProvider) {
        this.httpService = httpService;
        this.address = address;
        this.certifierInfoProvider = certifierInfoProvider;
    }

    /**
     * Discovery Hikvision device services and cache results.
     *
     * @throws IOException
     */
    public void discovery() throws IOException {
        log.trace("{}: discovery: entry", this);
        // Each step sets only its own fields, but an IOException from any step stops the steps
        // after it, so those fields keep their previous values.
        fetchInfo();
        fetchChannelsList();
        fetchInputList();
        fetchOutputList();
        fetchSystemCapabilities();
    }

    /**
     * Check if Hikvision device is compatible.
     *
     * @return the connection status of the device.
     * @throws IOException
     */
    public Device.Status connect() throws IOException {
        // Only the status code is used. Consuming the entity releases the connection without
        // reading the body as XML.
        HttpResponse response = httpService.getRequest(STATUS);
        HikvisionXmlUtil.consumeContent(response.getEntity());

        // For example, 200 gives SUCCESS, 401 gives UNAUTHORIZED, and any other code, such as 404
        // or 500, gives INCOMPATIBLE.
        switch (response.getStatusLine().getStatusCode()) {
        case HttpStatus.SC_OK:
            return Device.Status.SUCCESS;

        case HttpStatus.SC_UNAUTHORIZED:
            return Device.Status.UNAUTHORIZED;

        default:
            return Device.Status.INCOMPATIBLE;
        }
    }

    private static String getEventsNotificationsPath(EventType eventType, String channelId) {
        // For an event type whose hv name is N and channel id 3, this yields
        // "/ISAPI/Event/triggers/N-3/notifications".
        return String.format("%s/%s-%s/notifications", EVENTS_TRIGGERS, eventType.getHvName(), channelId);
    }

    /**
     * Retrieve device information and RTSP port.
     *
     * @throws IOException
     */
    private void fetchInfo() throws IOException {
        log.trace("{}: fetchInfo: entry", this);

        Document doc = HikvisionXmlUtil.readResponse(httpService.getRequest(String.format("%s/%s", SYSTEM_RESOURCES, "deviceInfo")));

        final String deviceInfoPath = "/DeviceInfo/";

        // Each XPath reads one text value under the DeviceInfo root of the deviceInfo reply.
        this.remoteName = XPathUtils.evaluateXPath(deviceInfoPath + "deviceName", doc);
        this.modelName = XPathUtils.evaluateXPath(deviceInfoPath + "model", doc);
        this.serialNumber = XPathUtils.evaluateXPath(deviceInfoPath + "serialNumber", doc);
        this.deviceType = XPathUtils.evaluateXPath(deviceInfoPath + "deviceType", doc);
        this.firmwareVersion = XPathUtils.evaluateXPath(deviceInfoPath + "firmwareVersion", doc);
        this.firmwareBuildDate = XPathUtils.evaluateXPath(deviceInfoPath + "firmwareReleasedDate", doc);

        // Must come after the reads above, because it copies modelName, firmwareVersion and
        // firmwareBuildDate into the certifier's device info.
        setDeviceInfo();

        doc = HikvisionXmlUtil.readResponse(httpService.getRequest(NETWORK_WAN_PORTS));
        final String portsStatusPath = "/portsStatus/";
        final String wanAddr = XPathUtils.evaluateXPath(portsStatusPath + "natRouterWanAddr/ipAddress", doc);
        final String[] protocols;
        final String[] ports;

        // When the address matches, protocols and ports come from the UPnP port status list, with
        // ports taken from externalPort. Otherwise both come from the admin access protocol list.
        // Either way, the two arrays are paired by position.
        if (address.equals(wanAddr)) {
            final String protocolString = "portStatusList/portStatus/internalPort";
            final String externalPortString = "portStatusList/portStatus/externalPort";
            protocols = XPathUtils.evaluateXPathArray(portsStatusPath + protocolString, doc, new String[0]);
            ports = XPathUtils.evaluateXPathArray(portsStatusPath + externalPortString, doc, new String[0]);
        } else {
            doc = HikvisionXmlUtil.readResponse(httpService.getRequest(NETWORK_LAN_PORTS));
            final String adminProtocolPath = "/AdminAccessProtocolList/AdminAccessProtocol/";
            final String protocolString = "protocol";
            final String portNumberString = "portNo";
            protocols = XPathUtils.evaluateXPathArray(adminProtocolPath + protocolString, doc, new String[0]);
            ports = XPathUtils.evaluateXPathArray(adminProtocolPath + portNumberString, doc, new String[0]);
        }

        // The protocol comparison ignores case. For example, protocols [HTTP, RTSP] with ports
        // [80, 554] set rtspPort to "554". If several entries say RTSP the last one wins, and if
        // none do, rtspPort keeps its previous value.
        for (int i = 0; i < protocols.length; i++) {
            if (protocols[i].toLowerCase().equals("rtsp")) {
                rtspPort = ports[i];
            }
        }

        log.trace("{}: fetchInfo: exit", this);
    }

    /**
     * Each call fetches the same device info object from the provider. The firmware string joins
     * version and build date with "|", and the plugin id comes from the plugin instance registered
     * in the default Lookup.
     */
    private void setDeviceInfo() {
        this.certifierInfoProvider.getDeviceInfo().setModel(this.modelName);
        this.certifierInfoProvider.getDeviceInfo().setFirmware(this.firmwareVersion + "|" + this.firmwareBuildDate);
        this.certifierInfoProvider.getDeviceInfo().setMake("hikvision");
        this.certifierInfoProvider.getDeviceInfo().setPlugin_id(Lookup.getDefault().lookup(HikvisionPlugin.class).getInternalName());
    }

    /**
     * Retrieve channels list and update the field channelsName, channelsId, channelsEnable, channelsType and channelsPtz.
     *
     * @throws IOException
     */
    private void fetchChannelsList() throws IOException {
        log.trace("{}: fetchChannelsList: entry", this);

        // Reads the analog video input channels; name, id and resDesc are gathered as three
        // position-matched arrays.
        Document doc = HikvisionXmlUtil.readResponse(httpService.getRequest(CHANNELS_RESOURCES));

        final String channelsListPath = "/VideoInputChannelList/VideoInputChannel/";
        final String channelsNamePath = "name";
        final String channelsIdPath = "id";
        final String resDesc = "resDesc";
        final String channelsResDescPath = channelsListPath + resDesc;

        final String[] channelName = XPathUtils.evaluateXPathArray(channelsListPath + channelsNamePath, doc, new String[0]);
        final String[] channelId = XPathUtils.evaluateXPathArray(channelsListPath + channelsIdPath, doc, new String[0]);
        final String[] channelsResDesc = XPathUtils.evaluateXPathArray(channelsResDescPath, doc, new String[0]);
        final boolean[] channelEnable = new boolean[channelId.length];

        // A channel counts as enabled unless its resDesc is exactly "NO VIDEO". Channels past the
        // end of the resDesc array count as enabled.
        for (int i = 0; i < channelId.length; i++) {
            if (channelsResDesc.length > i) {
                channelEnable[i] = !channelsResDesc[i].equals("NO VIDEO");
            } else {
                channelEnable[i] = true;
            }
        }

        //HTTP GET request to retrieve IP channel name and id
        doc = HikvisionXmlUtil.readResponse(httpService.getRequest(IP_CHANNELS_RESOURCES));

        final String ipChannelsListPath = "/InputProxyChannelList/InputProxyChannel/";
        final String ipChannelsNamePath = "name";
        final String ipChannelsIdPath = "id";

        // IP (proxy) channels come from a separate endpoint, and their ids and names are appended
        // after the analog ones below.
        final String[] ipChannelName = XPathUtils.evaluateXPathArray(ipChannelsListPath + ipChannelsNamePath, doc, new String[0]);
        final String[] ipChannelId = XPathUtils.evaluateXPathArray(ipChannelsListPath + ipChannelsIdPath, doc, new String[0]);

        //HTTP GET request to retrieve IP channel status
        doc = HikvisionXmlUtil.readResponse(httpService.getRequest(String.format("%s/%s", IP_CHANNELS_RESOURCES, "status")));

        final String inputProxyChannelStatusList = "/InputProxyChannelStatusList/InputProxyChannelStatus/";
        final String stringOnlineStatus = "online";
        final String[] ipChannelStatus = XPathUtils.evaluateXPathArray(inputProxyChannelStatusList + stringOnlineStatus, doc, new String[0]);
        final boolean[] ipEnable = new boolean[ipChannelStatus.length];

        // Boolean.parseBoolean accepts only "true", ignoring case, so any other online text marks
        // that IP channel as disabled.
        for (int i = 0; i < ipChannelStatus.length; i++) {
            ipEnable[i] = Boolean.parseBoolean(ipChannelStatus[i]);
        }

        //if IP channels exist, concatenate the name, id, and playback id for IP channels with analog channels.
        this.channelsName = ArrayUtils.addAll(channelName, ipChannelName);
        // Analog entries come first and IP entries follow. Because of this, index i names the same
        // channel in channelsName, channelsId, channelsEnable and channelsType.
        this.channelsId = ArrayUtils.addAll(channelId, ipChannelId);
        List<String> ipPlaybackIdStringList = new ArrayList<>();
        // IP ids are parsed as integers, sorted, and remapped as id minus the analog channel count
        // plus 32. For example, 4 analog channels and IP ids "6","5" give playback ids "33","34".
        // A non-numeric id throws NumberFormatException out of this method.
        if (ipChannelId.length > 0) {
            List<Integer> ipPlaybackIdList = new ArrayList<>();
            for (String id : ipChannelId) {
                ipPlaybackIdList.add(Integer.valueOf(id));
            }
            Collections.sort(ipPlaybackIdList);
            ipPlaybackIdList.forEach(integer -> ipPlaybackIdStringList.add(Integer.toString(integer - channelId.length + 32)));
        }
        this.channelsIdForPlayback = (String[]) ArrayUtils.addAll(channelId, ipPlaybackIdStringList.toArray());
        this.channelsEnable = ArrayUtils.addAll(channelEnable, ipEnable);

        // The first channelId.length slots are analog channels and the remaining slots are IP
        // channels, which matches the concatenation order above.
        this.channelsType = new ChannelType[this.channelsId.length];
        for (int i = 0; i < channelId.length; i++) {
            this.channelsType[i] = ChannelType.CHANNEL;
        }
        for (int i = 0; i < ipChannelId.length; i++) {
            this.channelsType[channelId.length + i] = ChannelType.IP_CHANNEL;
        }

        // A channel is marked PTZ-capable when its controlAddress is anything other than "0". The
        // flags follow the order and count of the PTZ reply, not of channelsId.
        doc = HikvisionXmlUtil.readResponse(httpService.getRequest(CHANNELS_PTZ_RESOURCES));

        final String ptzChannelsListPath = "/PTZChannelList/PTZChannel/";
        final String channelsPtzPath = "controlAddress";

        final String[] channelPtz = XPathUtils.evaluateXPathArray(ptzChannelsListPath + channelsPtzPath, doc, new String[0]);
        this.channelsPtz = new boolean[channelPtz.length];

        for (int i = 0; i < channelPtz.length; i++) {
            if (channelPtz.length > 0) {
                this.channelsPtz[i] = !channelPtz[i].equals("0");
            } else {
                this.channelsPtz[i] = false;
            }
        }

        // Rebuilt on every run, so entries for channels that no longer exist do not survive.
        this.motionEventsUpload = new HashMap<>();

        // Makes one request per analog and IP channel. Failures are caught per channel so that one
        // bad channel does not abort the rest of discovery.
        for (String chId : this.channelsId) {
            try {
                Document eventTriggers = HikvisionXmlUtil.readResponse(httpService.getRequest(getEventsNotificationsPath(EventType.VMD, chId)));

                final String eventTriggerNotificationsPath = "//EventTriggerNotificationList";
                MotionEventsUploadInfo info;

                // If the reply has no EventTriggerNotificationList node, the upload setting is
                // treated as unavailable.
                if (XPathUtils.evaluateXPathArray(eventTriggerNotificationsPath, eventTriggers, new String[0]).length == 0) {
                    info = MotionEventsUploadInfo.NOT_AVAILABLE;
                } else {
                    final String eventTriggerNotificationPath = eventTriggerNotificationsPath + "/EventTriggerNotification/";
                    final String idPath = "id";
                    final String notificationMethodPath = "notificationMethod";
                    final String[] notificationId = XPathUtils.evaluateXPathArray(eventTriggerNotificationPath + idPath, eventTriggers, new String[0]);
                    final String[] notificationMethod = XPathUtils.evaluateXPathArray(eventTriggerNotificationPath + notificationMethodPath, eventTriggers, new String[0]);

                    // Starts at NONE. Each notification whose id contains "center" sets CENTER if
                    // its method also contains "center", and UNKNOWN otherwise, so the last
                    // matching notification decides. For example, ids [email, center] with methods
                    // [email, center] give CENTER.
                    info = MotionEventsUploadInfo.NONE;
                    for (int i = 0; i < notificationId.length; ++i) {
                        if (notificationId[i].toLowerCase().contains("center")) {
                            if (notificationMethod.length > i && notificationMethod[i].toLowerCase().contains("center")) {
                                info = MotionEventsUploadInfo.CENTER;
                            } else {
                                info = MotionEventsUploadInfo.UNKNOWN;
                            }
                        }
                    }
                }

                // NOT_AVAILABLE and UNKNOWN both fall back to this configured default. Only
                // UNKNOWN is also logged.
                final boolean valueIfNotAvailable = HikvisionApiConfig.EVENTS_UPLOAD_VALUE_IF_NOT_AVAILABLE;

                switch (info) {
                case NOT_AVAILABLE:
                    motionEventsUpload.put(chId, valueIfNotAvailable);
                    break;

                case NONE:
                    motionEventsUpload.put(chId, false);
                    break;

                case CENTER:
                    motionEventsUpload.put(chId, true);
                    break;

                case UNKNOWN:
                    motionEventsUpload.put(chId, valueIfNotAvailable);
                    log.info("error getting channel {} event notification configuration", chId);
                    break;
                }
            } catch (IOException ex) {
                //This error should not cause the device to be considered unavailable.
                log.info("error getting channel {} event notification configuration: {}/{}", chId, ex.getClass().getSimpleName(), ex.getMessage());
            }
        }

        log.trace("{}: fetchChannelsList: exit", this);
    }

    /**
     * Intermediate result of reading one channel's motion notification list, before it is mapped
     * to a boolean in motionEventsUpload.
     */
    private enum MotionEventsUploadInfo {
        NOT_AVAILABLE,
        NONE,
        CENTER,
        UNKNOWN,
    }

    /**
     * Retrieve inputs list and update the field inputsName, inputsId and inputsEnable.
     *
     * @throws IOException
     */
    public void fetchInputList() throws IOException {
        log.trace("{}: fetchInputList: entry", this);

        // Unlike fetchChannelsList, an empty or missing list simply leaves the three input arrays
        // empty.
        Document doc = HikvisionXmlUtil.readResponse(httpService.getRequest(INPUTS));

        final String inputListPath = "/IOInputPortList/IOInputPort/";
        final String inputsNamePath = "name";
        final String inputsIdPath = "id";
        final String inputsEnablePath = "enabled";

        this.inputsName = XPathUtils.evaluateXPathArray(inputListPath + inputsNamePath, doc, new String[0]);
        this.inputsId = XPathUtils.evaluateXPathArray(inputListPath + inputsIdPath, doc, new String[0]);
        final String[] inputsStringEnable = XPathUtils.evaluateXPathArray(inputListPath + inputsEnablePath, doc, new String[0]);
        this.inputsEnable = new boolean[inputsStringEnable.length];

        for (int i = 0; i < inputsStringEnable.length; i++) {
            // The comparison is exact and case-sensitive, so "TRUE" or a missing value leaves the
            // input disabled.
            this.inputsEnable[i] = inputsStringEnable[i].equals("true");
        }

        log.trace("{}: fetchInputList: exit", this);
    }

    /**
     * Retrieve outputs list and update the field outputsId and outputsName.
     *
     * @throws IOException
     */
    public void fetchOutputList() throws IOException {
        log.trace("{}: fetchOutputList: entry", this);

        Document doc = HikvisionXmlUtil.readResponse(httpService.getRequest(OUTPUTS));

        final String outputListPath = "/IOOutputPortList/IOOutputPort/";
        final String outputsIdPath = "id";
        final String outputsNamePath = "name";

        // Ids and names are paired by position when the map is filled.
        this.outputsId = XPathUtils.evaluateXPathArray(outputListPath + outputsIdPath, doc, new String[0]);
        String[] name = XPathUtils.evaluateXPathArray(outputListPath + outputsNamePath, doc, new String[0]);
        this.outputsName = new HashMap<>();

        for (int i = 0; i < this.outputsId.length; ++i) {
            String id = this.outputsId[i];
            this.outputsName.put(id, name[i]);
        }

        log.trace("{}: fetchOutputList: exit", this);
    }

    /**
     * Reads the ISAPI ContentMgmt System Capabilities and caches the info.
     *
     * @throws IOException
     */
    public void fetchSystemCapabilities() throws IOException {
        log.trace("{}: fetchSystemCapabilities: entry", this);

        // The status is checked before parsing because the Capabilities endpoint can be missing.
        // For example, a 404 is consumed and recorded as API_NOT_AVAILABLE, and the method returns
        // without the exit trace.
        HttpResponse response = httpService.getRequest(CAPABILITIES);

        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            HikvisionXmlUtil.consumeContent(response);
            zeroChannelSupported = ZeroChannelSupport.API_NOT_AVAILABLE;
            return;
        }

        final Document doc = HikvisionXmlUtil.readResponse(response);

        final String capabilitiesPath = "/RacmCap/isSupportZeroChan";
        final String isZeroChannelSupported = XPathUtils.evaluateXPath(capabilitiesPath, doc);

        // A missing isSupportZeroChan element or any text other than "true" (ignoring case) gives
        // NOT_SUPPORTED.
        zeroChannelSupported = Boolean.parseBoolean(isZeroChannelSupported)
                ? ZeroChannelSupport.SUPPORTED
                : ZeroChannelSupport.NOT_SUPPORTED;

        log.trace("{}: fetchSystemCapabilities: exit", this);
    }

    /**
     * Get cached remote's name.
     *
     * @return remote's name.
     */
    public String getRemoteName() {
        return remoteName;
    }

    /**
     * Get cached remote's model name.
     *
     * @return remote's model name.
     */
    public String getModelName() {
        return modelName;
    }

    /**
     * Get cached remote's device type.
     *
     * @return remote's device type.
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * Get cached RTSP Port.
     *
     * @return RTSP Port.
     */
    public String getRtspPort() {
        return rtspPort;
    }

    /**
     * Get cached remote's serial number.
     *
     * @return remote's serial number.
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Get cached channels name as string.
     *
     * @return channel's name as string
     */
    public String[] getChannelsName() {
        // Returns the cached array itself, so changes made by a caller alter the cache.
        return this.channelsName;
    }

    /**
     * Get cached channels enable flags.
     *
     * @return channel's enable flags
     */
    public boolean[] getChannelsEnable() {
        return this.channelsEnable;
    }

    /**
     * Get cached channels id as string.
     *
     * @return channel's id as string
     */
    public String[] getChannelsId() {
        return this.channelsId;
    }

    /**
     * Get cached channels id for playback request as string. The IP channel ids are shifted so that they start from 33.
     *
     * @return channel's id for playback as string
     */
    public String[] getIpChannelsIdForPlayback() {
        // Analog entries keep their original ids and IP entries use the remapped ids computed in
        // fetchChannelsList.
        return this.channelsIdForPlayback;
    }

    /**
     * Get cached channel type, analog or IP channel.
     *
     * @return cached channel type as ChannelType enumerator
     */
    public ChannelType[] getChannelsType() {
        return this.channelsType;
    }

    /**
     * Get cached PTZ, if exist.
     *
     * @return channel's PTZ flags
     */
    public boolean[] getChannelsPtz() {
        return this.channelsPtz;
    }

    /**
     * Get cached inputs name as string.
     *
     * @return inputs name as string
     */
    public String[] getInputsName() {
        return this.inputsName;
    }

    /**
     * Get cached inputs enable flags.
     *
     * @return inputs enable flags
     */
    public boolean[] getInputsEnable() {
        return this.inputsEnable;
    }

    /**
     * Get cached inputs id as string.
     *
     * @return inputs id as string
     */
    public String[] getInputsId() {
        return this.inputsId;
    }

    /**
     * Get cached outputs ids as string.
     *
     * @return outputs ids as string
     */
    public String[] getOutputsId() {
        return this.outputsId;
    }

    /**
     * Get cached output name.
     *
     * @return outputs name
     */
    public String getOutputsName(String id) {
        // Returns null for an id that was not in the last outputs reply.
        return this.outputsName.get(id);
    }

    /**
     * Get if Zero Channel is supported.
     *
     * @return isZeroChannelSupported as ZeroChannelSupport
     */
    public ZeroChannelSupport isZeroChannelSupported() {
        // Returns null until fetchSystemCapabilities has run.
        return this.zeroChannelSupported;
    }

    /**
     * Maps each channel id to whether motion events are uploaded to a center. The live map is
     * returned, so a later discovery replaces it rather than updating this map in place.
     */
    public Map<String, Boolean> getMotionEventsUpload() {
        return this.motionEventsUpload;
    }

    /**
     * Define if zero channel is supported on device.
     */
    public enum ZeroChannelSupport {
        /**
         * Set when the Capabilities request answers with any status other than 200.
         */
        API_NOT_AVAILABLE,
        NOT_SUPPORTED,
        SUPPORTED;
    }
}
