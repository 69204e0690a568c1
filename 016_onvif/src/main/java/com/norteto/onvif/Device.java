/*
 * Wraps the device-management calls of one ONVIF service address. Each method sends a fixed
 * request body through the shared OnvifClient.call and copies text out of the reply element it
 * returns. Any WebServiceException or SOAPFaultException from call propagates unchanged.
 */
package com.norteto.onvif;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.ws.Holder;

import org.onvif.ver10.schema.Scope;
import org.w3c.dom.Element;

/** The device management service of an ONVIF device. */
public class Device {

    private final OnvifClient client;
    private final URL address;

    Device(OnvifClient client, URL address) {
        this.client = client;
        this.address = address;
    }

    public void getDeviceInformation(Holder<String> manufacturer, Holder<String> model,
            Holder<String> firmwareVersion, Holder<String> serialNumber, Holder<String> hardwareId) {
        Element r = client.call(address, "<tds:GetDeviceInformation xmlns:tds=\"" + OnvifClient.TDS + "\"/>");
        // Each holder gets the trimmed text of the first matching element anywhere in the reply,
        // or null when the reply lacks that element.
        manufacturer.value = OnvifClient.text(r, OnvifClient.TDS, "Manufacturer");
        model.value = OnvifClient.text(r, OnvifClient.TDS, "Model");
        firmwareVersion.value = OnvifClient.text(r, OnvifClient.TDS, "FirmwareVersion");
        serialNumber.value = OnvifClient.text(r, OnvifClient.TDS, "SerialNumber");
        hardwareId.value = OnvifClient.text(r, OnvifClient.TDS, "HardwareId");
    }

    public List<Scope> getScopes() {
        Element r = client.call(address, "<tds:GetScopes xmlns:tds=\"" + OnvifClient.TDS + "\"/>");
        List<Scope> ret = new ArrayList<>();
        // Builds one Scope per tds:Scopes element, with only ScopeItem filled in.
        for (Element e : OnvifClient.elements(r, OnvifClient.TDS, "Scopes")) {
            Scope s = new Scope();
            s.setScopeItem(OnvifClient.text(e, OnvifClient.TT, "ScopeItem"));
            ret.add(s);
        }
        return ret;
    }
}
