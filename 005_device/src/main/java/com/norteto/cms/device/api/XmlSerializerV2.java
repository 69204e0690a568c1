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

/**
 * Serialize to XML the device and all of its sub-entities.
 *
 */
final class XmlSerializerV2 {

    private final WorldFolder world;
    private final OutputStream os;
    private Document dom;
    private XmlSerializerV1 v1;

    XmlSerializerV2(WorldFolder ws, OutputStream os) {
        this.world = ws;
        this.os = os;
    }

    public void write() throws IOException {
        this.dom = XMLUtil.createDocument("configuration", null, null, null);
        // v1 shares this document, so the elements it creates can be appended here.
        this.v1 = new XmlSerializerV1(world, dom);
        this.dom.getDocumentElement().setAttribute("version", "2");
        this.dom.getDocumentElement().appendChild(this.serializeDevices(world));
        this.dom.getDocumentElement().appendChild(this.serializeZones(world));
        XMLUtil.write(dom, os, "UTF-8");
        // The document is dropped, and the builders need a new write() to be used again.
        this.dom = null;
    }

// 
// DEVICES
//
    /**
     * Serializes the devices, servers and panels of a WorldFolder.
     *
     * @param world the world folder
     * @return a DOM element
     */
    private Element serializeDevices(WorldFolder world) {
        Element ret = this.dom.createElement("devices");
        for (Object obj : world.getContent()) {
            // default case
            Element el;
            // Panels are written here and everything else by v1. Types neither one supports give
            // null and are left out.
            if (obj instanceof Panel) {
                el = this.serializeObject(obj);
            } else {
                el = this.v1.serializeObject(obj);
            }
            if (el != null) {
                ret.appendChild(el);
            }
        }
        return ret;
    }

    /**
     * Serializes a supported object to XML DOM element.
     * <p/>
     * @param o the object to be serialized (Panel)
     * @return the serialized element, or null if the object is not supported
     */
    private Element serializeObject(Object o) {
        Element ret = null;
        if (o instanceof Panel) {
            ret = this.serializePanel((Panel) o);
        }
        return ret;
    }

    /**
     * Serializes a {@link Panel} node.
     * <p/>
     * @param panel the panel to be serialized
     * @return the serialized panel DOM element
     */
    private Element serializePanel(Panel panel) {
        // creates the panel element
        Element panelEl = this.dom.createElement("panel");
        panelEl.setAttribute("id", panel.getId());
        // serialize EV/AL values
        this.v1.serializeEvAlSettings(panelEl, panel);
        // name information
        if (panel.getLocalName() != null) {
            panelEl.setAttribute("name", panel.getLocalName());
        }

        // notes
        if (panel.getNotes() != null) {
            panelEl.appendChild(this.v1.serializeNotes(panel.getNotes()));
        }

        // serialize settings
        panelEl.appendChild(serializeStuff(panel.getSettings(), "settings"));

        // discovery
        if (panel.isDiscovered() == true) {
            // discovery tag
            Map<String, String> disc = new HashMap<String, String>();

            // The reader must use the same four letters, labelModeA to labelModeD.
            for (char str : new char[]{'A', 'B', 'C', 'D'}) {
                disc.put("labelMode" + str, panel.getLabelArming(str));
            }

            disc.put("remoteName", panel.getRemoteName());
            panelEl.appendChild(this.serializeStuff(disc, "discovery"));

            // partitions
            for (Partition part : panel.getPartitions().values()) {
                panelEl.appendChild(this.serializePartition(part));
            }

            // outputs
            for (Output output : panel.getOutputs().values()) {
                panelEl.appendChild(this.v1.serializeOutput(output));
            }
        }

        return panelEl;
    }

    private Element serializePartition(Partition partition) {
        Element ret = this.dom.createElement("partition");
        ret.setAttribute("id", partition.getId());

        if (partition.getLocalName() != null) {
            ret.setAttribute("name", partition.getLocalName());
        }

        // discovery tag
        Map<String, String> disc = new HashMap<String, String>();
        disc.put("remoteName", partition.getRemoteName());
        ret.appendChild(this.serializeStuff(disc, "discovery"));

        // The partition holds input ids only. Each Input is taken from the panel's map and nested
        // under its partition, which is where the reader looks for it.
        for (String ipId : partition.getInputs()) {
            Input in = partition.getPanel().getInputs().get(ipId);
            ret.appendChild(this.serializeInput(in));
        }

        return ret;
    }

    /**
     * @param input the input to serialize
     * @return a serialized input
     */
    private Element serializeInput(Input input) {
        Element ret = this.dom.createElement("input");

        ret.setAttribute("id", input.getId());

        if (input.getLocalName() != null) {
            ret.setAttribute("name", input.getLocalName());
        }

        // relation
        if (input.getNonDefaultRelatedChannel() != null) {
            ret.setAttribute("related", IdUtils.channelId(input.getNonDefaultRelatedChannel()));
        }

        // discovery tag
        Map<String, String> disc = new HashMap<String, String>();
        disc.put("remoteName", input.getRemoteName());
        ret.appendChild(this.serializeStuff(disc, "discovery"));

        return ret;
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

// 
// ZONES
//    
    /**
     * Serializes all Zone's structure.
     *
     * @param ws the parent
     * @return a zones element with the Zone's structure
     */
    private Element serializeZones(WorldFolder ws) {
        Element ret = this.dom.createElement("zones");

        // A "zones" element always holds exactly one child, the root zone. The reader takes the
        // first zone child as the root.
        ret.appendChild(serializeZone(ws.getRootZone()));

        return ret;
    }

    private Element serializeZone(Zone zone) {
        Element ret = this.dom.createElement("zone");
        ret.setAttribute("name", zone.getName());
        ret.setAttribute("id", zone.getId());
        if (zone.getImagePath() != null) {
            ret.setAttribute("image", zone.getImagePath());
        }
        // Width and height are written together or not at all. The reader needs both as integers
        // to restore the size.
        if (zone.getBackgroundSize() != null) {
            ret.setAttribute("width", Integer.toString(zone.getBackgroundSize().width));
            ret.setAttribute("height", Integer.toString(zone.getBackgroundSize().height));
        }

        for (Model mo : zone.getContent()) {
            // default case
            Element ze = null;
            if (mo instanceof Zone) {
                ze = serializeZone((Zone) mo);
            } else {
                ze = this.serializeZoneChild(mo);
            }

            if (ze != null) {
                Point2D.Double pd = zone.getLocation(mo);
                ze.setAttribute("x", Double.toString(pd.getX()));
                ze.setAttribute("y", Double.toString(pd.getY()));
                // Corners are the only children of a partition zone element. The reader takes
                // every child of it as a corner, so no other child may be added there.
                if (mo instanceof Partition) {
                    for (Point2D.Double tmp : zone.getCornersPolygon(mo)) {
                        Element po = this.dom.createElement("corner");
                        po.setAttribute("x", Double.toString(tmp.getX()));
                        po.setAttribute("y", Double.toString(tmp.getY()));
                        ze.appendChild(po);
                    }
                }
                ret.appendChild(ze);
            }
        }
        return ret;
    }

    /**
     * Channels, sensors, partitions, inputs and outputs are written with composite ids from
     * IdUtils. The reader splits a sensor id at its last '#' into device and sensor parts. A model
     * type not listed here gives null and is left out of the zone.
     */
    private Element serializeZoneChild(Model mo) {
        Element ze = null;
        if (mo instanceof Device) {
            ze = this.dom.createElement("device");
            ze.setAttribute("id", mo.getId());
        } else if (mo instanceof Server) {
            ze = this.dom.createElement("server");
            ze.setAttribute("id", mo.getId());
        } else if (mo instanceof Channel) {
            ze = this.dom.createElement("channel");
            ze.setAttribute("id", IdUtils.channelId((Channel) mo));
        } else if (mo instanceof Sensor) {
            ze = this.dom.createElement("sensor");
            ze.setAttribute("id", IdUtils.sensorId((Sensor) mo));
        } else if (mo instanceof Panel) {
            ze = this.dom.createElement("panel");
            ze.setAttribute("id", mo.getId());
        } else if (mo instanceof Partition) {
            ze = this.dom.createElement("partition");
            ze.setAttribute("id", IdUtils.partitionId((Partition) mo));
        } else if (mo instanceof Input) {
            ze = this.dom.createElement("input");
            ze.setAttribute("id", IdUtils.inputId((Input) mo));
        } else if (mo instanceof Output) {
            ze = this.dom.createElement("output");
            ze.setAttribute("id", IdUtils.outputId((Output) mo));
        }
        return ze;
    }
}
