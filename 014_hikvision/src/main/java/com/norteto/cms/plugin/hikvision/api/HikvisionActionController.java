/*
 * Sends pan-tilt-zoom and image adjustment commands for one device channel as HTTP PUT requests.
 * Each public action builds a small XML body with one element holding the speed. It picks a path
 * prefix by channel type, then appends the channel id and an action segment. The shared send step
 * issues the request and reads the status string from the reply only to log it. The channel id,
 * type and HTTP service are fixed at construction, so one instance serves one channel.
 */
package com.norteto.cms.plugin.hikvision.api;

import com.norteto.cms.plugin.hikvision.http.HttpService;
import com.norteto.cms.plugin.hikvision.xml.HikvisionXmlUtil;
import com.norteto.util.xml.xpath.XPathUtils;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.apache.http.HttpResponse;
import org.openide.xml.XMLUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HikvisionActionController {

    private static final Logger log = LoggerFactory.getLogger(HikvisionActionController.class);
    private static final String SERVICES = "/ISAPI";
    private static final String CONTENTMGMT_RESOURCES = SERVICES + "/ContentMgmt";
    private static final String CHANNEL_IMAGE = SERVICES + "/Image/channels";
    private static final String CHANNEL_PTZ = SERVICES + "/PTZCtrl/channels";
    /**
     * IP channels are reached through the proxy paths under the content management tree instead of
     * the direct image and PTZ paths.
     */
    private static final String IPCHANNEL_IMAGE = CONTENTMGMT_RESOURCES + "/ImageProxy/channels";
    private static final String IPCHANNEL_PTZ = CONTENTMGMT_RESOURCES + "/PTZCtrlProxy/channels";
    private final String channelId;
    private final ChannelType type;
    private final HttpService httpService;

    public HikvisionActionController(String channelId, ChannelType type, HttpService httpService) {
        this.channelId = channelId;
        this.type = type;
        this.httpService = httpService;
    }

    public void zoom(int speed) throws TransformerException, IOException {
        log.trace("{}: zoom: speed: {} to channel: {} type: {}", this,
                Integer.toString(speed), channelId, type.toString());
        String xmlRequest;
        // The body is a PTZData root holding one zoom element whose text is the speed; neither the
        // sign nor the range of speed is checked here.
        xmlRequest = xmlRequest("PTZData", "zoom", speed);
        // For a CHANNEL with id 1 this gives /ISAPI/PTZCtrl/channels/1/continuous, and for an IP
        // channel /ISAPI/ContentMgmt/PTZCtrlProxy/channels/1/continuous. Zoom uses the fixed
        // continuous segment, while iris and focus use their action name.
        String url = String.format("%s/%s/%s", type.equals(ChannelType.CHANNEL) ? CHANNEL_PTZ : IPCHANNEL_PTZ, channelId, "continuous");
        sendComand(url, xmlRequest);
    }

    public void iris(int speed) throws TransformerException, IOException {
        String action = "iris";
        log.trace("{}: {}: speed: {} to channel: {} type: {}", this, action,
                Integer.toString(speed), channelId, type.toString());

        String xmlRequest;
        xmlRequest = xmlRequest("IrisData", action, speed);
        // Iris and focus share the image paths; for an IP channel with id 3 this yields
        // /ISAPI/ContentMgmt/ImageProxy/channels/3/iris.
        String url = String.format("%s/%s/%s", type.equals(ChannelType.CHANNEL) ? CHANNEL_IMAGE : IPCHANNEL_IMAGE, channelId, action);
        sendComand(url, xmlRequest);
    }

    public void focus(int speed) throws TransformerException, IOException {
        String action = "focus";
        log.trace("{}: {}: speed: {} to channel: {} type: {}", this, action,
                Integer.toString(speed), channelId, type.toString());

        String xmlRequest;
        xmlRequest = xmlRequest("FocusData", action, speed);
        String url = String.format("%s/%s/%s", type.equals(ChannelType.CHANNEL) ? CHANNEL_IMAGE : IPCHANNEL_IMAGE, channelId, action);
        sendComand(url, xmlRequest);
    }

    /**
     * Builds a document whose root is named by data, holding a single element named child with kv
     * as decimal text, then serializes it. For example, IrisData, iris and -5 give an IrisData
     * root whose iris element reads -5.
     */
    private String xmlRequest(String data, String child, int kv)
            throws TransformerException {
        Document doc = XMLUtil.createDocument(data, null, null, null);
        Element root = doc.getDocumentElement();
        Element node = doc.createElement(child);
        Node value = doc.createTextNode(Integer.toString(kv));
        node.appendChild(value);
        root.appendChild(node);
        return HikvisionXmlUtil.ConvertXMLToString(doc);
    }

    /**
     * The status string is written only to the trace log, and callers get no result. Exceptions
     * from the PUT or from reading the reply propagate to the action method that called this.
     */
    private void sendComand(String url, String xml) throws TransformerException, IOException {
        HttpResponse result = httpService.putRequest(url, xml);
        String responseStatus = "/ResponseStatus/statusString";
        String statusString = XPathUtils.evaluateXPath(responseStatus, HikvisionXmlUtil.readResponse(result));
        log.trace("Response: {}", statusString);
    }
}
