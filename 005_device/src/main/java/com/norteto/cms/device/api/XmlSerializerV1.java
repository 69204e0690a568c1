package com.norteto.cms.device.api;

import com.norteto.cms.device.util.IdUtils;
import com.norteto.util.xml.XmlUtils;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.openide.xml.XMLUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serialize to XML the device and all of its sub-entities.
 *
 */
final class XmlSerializerV1 {

    private final WorldFolder world;
    private final OutputStream os;
    private Document dom;

    XmlSerializerV1(WorldFolder ws, OutputStream os) {
        this.world = ws;
        this.os = os;
    }

    /**
     * XmlSerializerV2 uses this constructor to borrow the element builders. Elements are created
     * on that caller's document, so the caller can append them, since DOM refuses nodes owned by
     * another document. There is no output stream here.
     */
    XmlSerializerV1(WorldFolder ws, Document doc) {
        this.world = ws;
        this.os = null;
        this.dom = doc;
    }

    public void write() throws IOException {

        // write() always builds a fresh document and drops it afterwards. This makes the builders
        // usable only during write() or through the document constructor.
        dom = XMLUtil.createDocument("configuration", null, null, null);
        dom.getDocumentElement().setAttribute("version", "1");
        dom.getDocumentElement().appendChild(serializeObject(world));
        XMLUtil.write(dom, os, "UTF-8");
        dom = null;
    }

    /**
     * Serializes a supported object to XML DOM element.
     * <p/>
     * @param o the object to be serialized (Device, Server, MapFolder or WorldFolder)
     * @return the serialized element, or null if the object is not supported
     */
    Element serializeObject(Object o) {
        if (o instanceof Device) {
            return serializeDevice((Device) o);
        } else if (o instanceof Server) {
            return serializeServer((Server) o);
        } else if (o instanceof MapFolder) {
            return serializeMap((MapFolder) o);
        } else if (o instanceof WorldFolder) {
            return serializeWorld((WorldFolder) o);
        }
        return null;
    }

    /**
     * Serializes a WorldFolder.
     *
     * @param ws the world folder
     * @return a DOM element
     */
    private Element serializeWorld(WorldFolder ws) {
        Element ret = dom.createElement("world");
        ret.setAttribute("name", ws.getName());
        for (Object o : ws.getContent()) {
            Element el = serializeObject(o);
            if (el != null) {
                ret.appendChild(el);
            }
        }
        return ret;
    }

    /**
     * Serializes a Map folder with its content and their coordinates.
     * <p/>
     * @param m the MapFolder instance
     * @return a DOM element
     */
    private Element serializeMap(MapFolder m) {
        Element ret = dom.createElement("map");
        ret.setAttribute("name", m.getName());
        ret.setAttribute("id", m.getId());
        if (m.getImagePath() != null) {
            ret.setAttribute("image", m.getImagePath());
        }
        for (Object obj : m.getContent()) {
            Element el = serializeObject(obj);
            if (el != null) {
                // The coordinates of each map entry are written on its own element.
                serializeCoord(el, m.getCoordinates(obj));

                if (obj instanceof Device) {
                    serializeCoordUnderDevice(el, (Device) obj, m);
                } else if (obj instanceof Server) {
                    // server's devices
                    Server srv = (Server) obj;
                    // Pairing is by position: the i-th "device" element under the server element
                    // gets the coordinates of the i-th entry of getDevices(). When the server is
                    // not discovered, there are no device elements and nothing is paired.
                    NodeList serverDevices = el.getElementsByTagName("device");
                    for (int i = 0; i < serverDevices.getLength(); i++) {
                        Element ee = (Element) serverDevices.item(i);
                        serializeCoordUnderDevice(ee, srv.getDevices().get(i), m);
                    }
                }

                ret.appendChild(el);
            }
        }

        return ret;
    }

    /**
     * Each channel and sensor element is picked by its number as an index among the "channel" or
     * "sensor" descendants, in document order. For example, channel number 2 maps to the third
     * channel element. An index out of range gives null, which serializeCoord ignores.
     */
    private void serializeCoordUnderDevice(Element el, Device dev, MapFolder map) {
        serializeCoord(el, map.getCoordinates(dev));
        NodeList channels = el.getElementsByTagName("channel");
        for (Channel ch : dev.getChannels()) {
            Element ee = (Element) channels.item(ch.getNumber());
            serializeCoord(ee, map.getCoordinates(ch));
        }
        NodeList sensors = el.getElementsByTagName("sensor");
        for (Sensor sens : dev.getSensors()) {
            Element ee = (Element) sensors.item(sens.getNumber());
            serializeCoord(ee, map.getCoordinates(sens));
        }
    }

    /**
     * Writes a {@link Point2D} as x/y attributes of the given {@link Element};
     * does nothing if either is null.
     * <p/>
     * @param toElement the target element
     * @param point2d the coordinates to be serialized
     */
    private void serializeCoord(Element toElement, Point2D point2d) {
        // A null element or a null point is skipped without error.
        if (toElement != null && point2d != null) {
            toElement.setAttribute("x", Double.toString(point2d.getX()));
            toElement.setAttribute("y", Double.toString(point2d.getY()));
        }
    }

    /**
     * Serializes a {@link Server} into a DOM tree.
     * <p/>
     * @param server the server to be serialized
     * @return the DOM element that is the root of the server serialized tree
     */
    private Element serializeServer(Server server) {
        // creates the server element
        Element serverEl = this.dom.createElement("server");
        serverEl.setAttribute("id", server.getId());
        if (server.getLocalName() != null) {
            serverEl.setAttribute("name", server.getLocalName());
        }

        // serialize settings
        serverEl.appendChild(serializeStuff(server.getSettings(), "settings"));

        // discovery
        if (server.isDiscovered() == true) {
            // discovery tag
            Map<String, String> disc = new HashMap<String, String>();
            disc.put("remoteName", server.getRemoteName());
            serverEl.appendChild(serializeStuff(disc, "discovery"));

            // serialize devices
            Map<String, Device> devices = server.getDevicesMap();
            for (String tmpKey : devices.keySet()) {
                Device dev = devices.get(tmpKey);
                Element el = serializeDevice(dev);
                // The map key is stored as "key" so the device can be placed back under the same
                // key.
                el.setAttribute("key", tmpKey);
                // serializeDevice always appends a settings child, so one is present to remove.
                // Devices owned by a server carry no settings of their own.
                el.removeChild(XmlUtils.firstChild(el, "settings"));
                serverEl.appendChild(el);
            }
        }

        return serverEl;
    }

    /**
     * Serializes a {@link Device} node.
     * <p/>
     * @param device the device to be serialized
     * @return the serialized device DOM element
     */
    private Element serializeDevice(Device device) {
        // creates the device element
        Element deviceEl = this.dom.createElement("device");
        deviceEl.setAttribute("id", device.getId());
        // serialize EV/AL values
        serializeEvAlSettings(deviceEl, device);
        // name information
        if (device.getLocalName() != null) {
            deviceEl.setAttribute("name", device.getLocalName());
        }

        // notes
        if (device.getNotes() != null) {
            deviceEl.appendChild(serializeNotes(device.getNotes()));
        }

        // serialize settings
        deviceEl.appendChild(serializeStuff(device.getSettings(), "settings"));

        // discovery
        if (device.isDiscovered() == true) {
            // discovery tag
            Map<String, String> disc = new HashMap<String, String>();
            disc.put("remoteName", device.getRemoteName());
            disc.put("modelName", device.getModelName());
            disc.put("serialNumber", device.getSerialNumber());
            deviceEl.appendChild(serializeStuff(disc, "discovery"));

            // channels
            for (Channel channel : device.getChannels()) {
                deviceEl.appendChild(serializeChannel(channel));
            }

            // sensors
            for (Sensor sensor : device.getSensors()) {
                deviceEl.appendChild(serializeSensor(sensor));
            }

            // outputs
            for (Output output : device.getOutputs()) {
                deviceEl.appendChild(serializeOutput(output));
            }
        }

        return deviceEl;
    }

    void serializeEvAlSettings(Element toElement, DeviceOrPanel device) {
        EvAlSettings evAl = device.getEvAlSettings();
        // Written as "true" or "false".
        toElement.setAttribute("evSet", Boolean.toString(evAl.isEventsSet()));
        toElement.setAttribute("alSet", Boolean.toString(evAl.isAlarmsSet()));
    }

    Element serializeNotes(Notes notes) {
        Element ret = dom.createElement("notes");
        ret.setAttribute("text", notes.getText());
        // These are the coordinates of the notes dialog, not of the device on a map.
        ret.setAttribute("x", Double.toString(notes.getCoordDialog().getX()));
        ret.setAttribute("y", Double.toString(notes.getCoordDialog().getY()));
        return ret;
    }

    /**
     * Serialies a {@link Channel}.
     * <p/>
     * @param channel the channel to be serialized
     * @return the corresponding DOM element
     */
    private Element serializeChannel(Channel channel) {
        Element channelElement = dom.createElement("channel");

        // local name
        if (channel.getLocalName() != null) {
            channelElement.setAttribute("name", channel.getLocalName());
        }

        // The related channel is written only when it differs from the default, so a missing
        // attribute stands for the default.
        if (channel.getNonDefaultRelatedChannel() != null) {
            channelElement.setAttribute("related", IdUtils.channelId(channel.getNonDefaultRelatedChannel()));
        }

        // The id is written only when it differs from the decimal channel number. Number 3 with id
        // "3" gets no attribute, while id "front" does.
        if (channel.getId().equals(Integer.toString(channel.getNumber())) == false) {
            channelElement.setAttribute("id", channel.getId());
        }

        // discovery tag
        Map<String, String> disc = new HashMap<String, String>();
        disc.put("remoteName", channel.getRemoteName());
        disc.put("ptz", Boolean.toString(channel.isPTZ()));
        channelElement.appendChild(serializeStuff(disc, "discovery"));

        return channelElement;
    }

    /**
     * Serializes a {@link Sensor}.
     * <p/>
     * @param sensor the sensor to be serialized
     * @return the corresponding DOM element
     */
    private Element serializeSensor(Sensor sensor) {
        Element sensorElement = dom.createElement("sensor");

        // local name
        if (sensor.getLocalName() != null) {
            sensorElement.setAttribute("name", sensor.getLocalName());
        }
        if (sensor.getNonDefaultRelatedChannel() != null) {
            sensorElement.setAttribute("related", IdUtils.channelId(sensor.getNonDefaultRelatedChannel()));
        }
        // additional ID, if one
        if (sensor.getId().equals(Integer.toString(sensor.getNumber())) == false) {
            sensorElement.setAttribute("id", sensor.getId());
        }

        // discovery tag
        Map<String, String> disc = new HashMap<String, String>();
        disc.put("remoteName", sensor.getRemoteName());
        sensorElement.appendChild(serializeStuff(disc, "discovery"));

        return sensorElement;
    }

    /**
     * Serializes a {@link Output}.
     * <p/>
     * @param output the output to be serialized
     * @return the corresponding DOM element
     */
    Element serializeOutput(Output output) {
        Element outputElement = dom.createElement("output");

        // ID
        outputElement.setAttribute("id", output.getId());

        // local name
        if (output.getLocalName() != null) {
            outputElement.setAttribute("name", output.getLocalName());
        }

        // discovery tag
        Map<String, String> disc = new HashMap<String, String>();
        disc.put("remoteName", output.getRemoteName());
        // The output type is stored by its toString() form.
        disc.put("type", output.getType().toString());
        outputElement.appendChild(serializeStuff(disc, "discovery"));

        return outputElement;
    }

    /**
     * Serialize a simple Map of {@link String Strings} into a DOM XML element
     * <p/>
     * @param xmlMap the map of {@link String Strings} to be added to the tree
     * @param tagName XML tag name for the new element
     * @return the converted XML DOM element
     */
    private Element serializeStuff(Map<String, String> xmlMap, String tagName) {
        return XmlUtils.createElement(xmlMap, tagName, dom);
    }
}
