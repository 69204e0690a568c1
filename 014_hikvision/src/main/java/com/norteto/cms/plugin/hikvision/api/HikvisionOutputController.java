/*
 * Drives one alarm output of a Hikvision device by sending an IOPortData XML document with a PUT
 * to /ISAPI/System/IO/outputs/{id}/trigger. open and close differ only in the outputState value,
 * "low" or "high". Both build the body with xmlRequest and send it with sendComand, which reads
 * the reply's status string and only logs it at trace level without checking it.
 */
package com.norteto.cms.plugin.hikvision.api;

import com.norteto.cms.plugin.hikvision.http.HttpService;
import com.norteto.cms.plugin.hikvision.xml.HikvisionXmlUtil;
import com.norteto.util.xml.xpath.XPathUtils;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.openide.xml.XMLUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Controller for a single output.
 *
 */
public class HikvisionOutputController {

    private static final Logger log = LoggerFactory.getLogger(HikvisionActionController.class);

    /**
     * Paths are rebuilt from the ISAPI root here so the trigger URL is
     * /ISAPI/System/IO/outputs/{id}/trigger.
     */
    private static final String SERVICES       = "/ISAPI";
    private static final String SYSTEM_RESOURCES = SERVICES + "/System";
    @SuppressWarnings("hiding")
    private static final String IO_RESOURCES      = SYSTEM_RESOURCES + "/IO";
    private static final String OUTPUTS             = IO_RESOURCES + "/outputs";

    private final String outputId;
    private final String outputName;
    private final HttpService httpService;

    /**
     * Constructor
     *
     * @param outputId
     * @param outputName
     * @param httpService
     */
    public HikvisionOutputController(String outputId, String outputName, HttpService httpService) {
        this.outputId = outputId;
        this.outputName = outputName;
        this.httpService = httpService;
    }

    /**
     * Open the output.
     *
     * @throws TransformerException
     * @throws IOException
     */
    public void open() throws TransformerException, IOException {
        log.trace("{}: trigger action open on output id {} name {}.", this, this.outputId, this.outputName);
        final String outputPortData = "IOPortData";
        final String outputState = "outputState";
        // Opening writes "low" as the output state.
        final String value = "low";
        final String body = xmlRequest(outputPortData, outputState, value);
        sendComand(String.format("%s/%s/%s", OUTPUTS, this.outputId, "trigger"), body);
    }

    /**
     * Close the output.
     *
     * @throws TransformerException
     * @throws IOException
     */
    public void close() throws TransformerException, IOException {
        log.trace("{}: trigger action close on output id {} name {}.", this, this.outputId, this.outputName);
        final String outputPortData = "IOPortData";
        final String outputState = "outputState";
        // Closing writes "high" as the output state.
        final String value = "high";
        final String body = xmlRequest(outputPortData, outputState, value);
        sendComand(String.format("%s/%s/%s", OUTPUTS, this.outputId, "trigger"), body);
    }

    /*
     * Build a simple XML document with root, subBodyName, value.
     */
    private String xmlRequest(String root, String subBodyName, String value) throws TransformerException {
        // The root element is created in the ISAPI ver20 namespace; for open the result is
        // IOPortData containing a single outputState element with the text low.
        Document doc = XMLUtil.createDocument(root, "http://www.isapi.org/ver20/XMLSchema", null, null);
        Element mainBody = doc.getDocumentElement();

        Element subBody = doc.createElement(subBodyName);
        Text content = doc.createTextNode(value);
        subBody.appendChild(content);
        mainBody.appendChild(subBody);
        return HikvisionXmlUtil.ConvertXMLToString(doc);
    }

    /*
     * Send HTTP request to target controlUrl and extract response on Document.
     */
    private void sendComand(String controlUrl, String value) throws TransformerException, IOException {
        // The reply is parsed only to read ResponseStatus/statusString for logging.
        Document response = HikvisionXmlUtil.readResponse(httpService.putRequest(controlUrl, value));
        final String statusPath = "/ResponseStatus/statusString";
        final String responseString = XPathUtils.evaluateXPath(statusPath, response);
        log.trace("Response: {}", responseString);
    }
}
