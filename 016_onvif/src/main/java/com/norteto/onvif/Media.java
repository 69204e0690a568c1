/*
 * Wraps the media calls of the address that OnvifClient.init took from the capabilities reply. It
 * lists profiles and asks for a stream URI, both through the shared client's call, and turns reply
 * elements into schema objects with only some fields set.
 */
package com.norteto.onvif;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.onvif.ver10.schema.MediaUri;
import org.onvif.ver10.schema.Profile;
import org.onvif.ver10.schema.StreamSetup;
import org.w3c.dom.Element;

/** The media service of an ONVIF device. */
public class Media {

    private final OnvifClient client;
    private final URL address;

    Media(OnvifClient client, URL address) {
        this.client = client;
        this.address = address;
    }

    public List<Profile> getProfiles() {
        Element r = client.call(address, "<trt:GetProfiles xmlns:trt=\"" + OnvifClient.TRT + "\"/>");
        List<Profile> ret = new ArrayList<>();
        for (Element e : OnvifClient.elements(r, OnvifClient.TRT, "Profiles")) {
            Profile p = new Profile();
            // A Profile gets only its token attribute, which is an empty string when absent, and
            // its Name text.
            p.setToken(e.getAttribute("token"));
            p.setName(OnvifClient.text(e, OnvifClient.TT, "Name"));
            ret.add(p);
        }
        return ret;
    }

    public MediaUri getStreamUri(StreamSetup streamSetup, String profileToken) {
        // The stream and protocol enums are written as their schema values, and the profile token
        // is escaped. Only the Uri text of the reply is kept.
        Element r = client.call(address, "<trt:GetStreamUri xmlns:trt=\"" + OnvifClient.TRT + "\" xmlns:tt=\""
                + OnvifClient.TT + "\"><trt:StreamSetup><tt:Stream>" + streamSetup.getStream().value()
                + "</tt:Stream><tt:Transport><tt:Protocol>" + streamSetup.getTransport().getProtocol().value()
                + "</tt:Protocol></tt:Transport></trt:StreamSetup><trt:ProfileToken>"
                + OnvifClient.escape(profileToken) + "</trt:ProfileToken></trt:GetStreamUri>");
        MediaUri ret = new MediaUri();
        ret.setUri(OnvifClient.text(r, OnvifClient.TT, "Uri"));
        return ret;
    }
}
