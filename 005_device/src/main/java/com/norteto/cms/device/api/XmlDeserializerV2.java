/*
 * Rebuilds a WorldFolder from a configuration XML stream. Version-1 files go to the older reader,
 * and its result is converted. For version 2, the devices section is read first. Panels, their
 * partitions, inputs and outputs are built here, while devices and servers are delegated to a V1
 * reader that shares the same DOM document. Input-to-channel relations are collected in a map
 * during that pass and resolved afterwards. Zones are read last because zone entries are only id
 * references into the devices already built.
 */
package com.norteto.cms.device.api;

import com.norteto.cms.device.util.IdUtils;
import com.norteto.util.xml.XmlUtils;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * v1 and document are only set by read(), so deserializeObject and the panel methods that use v1
 * depend on read() having started first.
 */
final class XmlDeserializerV2 {

    private final InputStream is;
    private Document document;
    // deserializers
    private XmlDeserializerV1 v1;
    // local fields
    private final Map<NotifierEventSource, String> relations;

    XmlDeserializerV2(InputStream is) {
        this.is = is;
        this.relations = new HashMap<NotifierEventSource, String>();
    }

    public WorldFolder read() throws IOException {
        WorldFolder ret;
        document = XmlUtils.xmlDocument(is);
        Element context = document.getDocumentElement();
        v1 = new XmlDeserializerV1(document);
        // A missing version attribute reads as an empty string, matches neither branch and ends in
        // the IOException.
        if ("1".equals(context.getAttribute("version")) == true) {
            // The V1 reader builds the old model from the same document, and the converter turns
            // it into the V2 shape.
            ret = new XmlDeserializerV1ToV2(v1.read()).convert();
        } else if ("2".equals(context.getAttribute("version")) == true) {
            ret = deserializeDevices(XmlUtils.firstChild(context, "devices"));
            // The relation pass is skipped when no panel input was recorded.
            if (relations.size() > 0) {
                applyRelations(ret);
            }
            // Zones must come after devices and relations because each zone child is resolved by
            // id against the folder just built.
            deserializeZones(XmlUtils.firstChild(context, "zones"), ret);
        } else {
            throw new IOException("wrong configuration version");
        }

        // all versions: apply latest conventions
        // -- V1 --
        v1.applyRelations(ret);
        return ret;
    }

    // --------------------
    //
    // --- DEVICES ----
    //
    // ---------------------
    /**
     * Deserializes devices and server and all their sub-entities.
     * <p/>
     * @param ownerElement the owner of XML subtree
     */
    private WorldFolder deserializeDevices(Element ownerElement) {
        WorldFolder swf = new WorldFolder();
        // deserialize all devices and servers
        List<Element> models = XmlUtils.children(ownerElement, "device|server|panel");
        for (Element element : models) {
            Object so;
            if (element.getTagName().equals("panel") == true) {
                so = deserializeObject(element);
            } else {
                so = v1.deserializeObject(element);
            }
            swf.add((Connectable) so);
        }
        return swf;
    }

    /**
     * Deserializes a supported object (currently only a panel).
     * <p/>
     * @param ownerElement the owner of XML subtree
     * @return the deserialized panel, or null for other tags
     */
    Object deserializeObject(Element ownerElement) {
        if (ownerElement.getTagName().equals("panel") == true) {
            return deserializePanel(ownerElement);
        }
        return null;
    }

    /**
     * Deserializes a panel.
     * <p/>
     * @param ownerElement the panel tag element
     * @return the deserialized panel
     */
private Panel deserializePanel(Element ownerElement) {
        String id = ownerElement.getAttribute("id");
        // The attributes of the settings child become the panel's settings map, paired with the id
        // attribute.
        Panel ret = Devices.newPanel(XmlUtils.attributesMap(XmlUtils.firstChild(ownerElement, "settings")), id);
        ret.setLocalName(ownerElement.getAttribute("name"));
        v1.deserializeEvAlSettings(ownerElement, ret);
        // notes
        Element el = XmlUtils.firstChild(ownerElement, "notes");
        if (el != null) {
            v1.deserializeNotes(el, ret);
        }
        // discovery
        el = XmlUtils.firstChild(ownerElement, "discovery");
        // Partitions and outputs are read only when a discovery child exists. This matches
        // XmlSerializerV2, which writes them only for discovered panels.
        if (el != null) {
            Map<String, String> discovery = XmlUtils.attributesMap(el);
            // Labels A to D come from the attributes labelModeA to labelModeD. A missing attribute
            // yields null from the map.
            for (char str : new char[]{'A', 'B', 'C', 'D'}) {
                ret.setLabelArming(str, discovery.get("labelMode" + str));
            }
            ret.setRemoteName(discovery.get("remoteName"));
            ret.setDiscovered(true);

            // partitions and inputs
            for (Element tmp : XmlUtils.children(ownerElement, "partition")) {
                deserializePartition(tmp, ret);
            }
            // outputs
            for (Element tmp : XmlUtils.children(ownerElement, "output")) {
                v1.deserializeOutput(tmp, ret.outputSupport);
            }
        }

        return ret;
    }

    /**
     * Deserializes a partition.
     * <p/>
     * @param partition the partition tag
     * @param panel the parent panel
     */
    private void deserializePartition(Element partition, Panel panel) {
        // Partitions without an id attribute are skipped. The new partition is stored in the panel
        // map and read back by id, so a repeated id replaces the earlier partition.
        if (partition.hasAttribute("id") == true) {
            panel.getPartitions().put(partition.getAttribute("id"), new Partition(panel));
            Partition part = panel.getPartitions().get(partition.getAttribute("id"));
            part.setId(partition.getAttribute("id"));

            part.setLocalName(partition.getAttribute("name"));
            // discovery tag
            Map<String, String> disc = XmlUtils.attributesMap(XmlUtils.firstChild(partition, "discovery"));
            part.setRemoteName(disc.get("remoteName"));

            // inputs
            List<String> inputsList = new ArrayList<String>();
            for (Element el : XmlUtils.children(partition, "input")) {
                inputsList.add(deserializeInput(el, part));
            }
            part.addInputs(inputsList);
        }
    }

    /**
     * Deserializes an input.
     * <p/>
     * @param input the input tag
     * @param partition the partition owner
     * @return the deserialized input ID
     */
    private String deserializeInput(Element input, Partition partition) {
        // Inputs without an id yield null. Other inputs are put into the panel-wide input map,
        // where a repeated id replaces the earlier entry, and their id is returned for the
        // partition's list.
        if (input.hasAttribute("id") == true) {
            partition.getPanel().getInputs().put(input.getAttribute("id"), new Input(partition.getPanel()));
            Input in = partition.getPanel().getInputs().get(input.getAttribute("id"));
            in.setId(input.getAttribute("id"));

            in.setLocalName(input.getAttribute("name"));
            // relations working on temporary map, those will applied in the end of deserialization
            relations.put(in, input.getAttribute("related"));

            // discovery tag
            Map<String, String> disc = XmlUtils.attributesMap(XmlUtils.firstChild(input, "discovery"));
            in.setRemoteName(disc.get("remoteName"));
            return in.getId();
        }
        return null;
    }

    // --------------------
    //
    // --- ZONES ----
    //
    // ---------------------
    private void deserializeZones(Element zones, WorldFolder world) {
        Element rootZone;
        // Only the first zone child of zones is read, and nested zones are reached through it.
        rootZone = XmlUtils.firstChild(zones, "zone");
        // check root zone name
        if (rootZone.getAttribute("id").equals("@root") == false) {
            // old version root Zone name, use for migration
            System.setProperty("com.norteto.cms.old-root-zone-id", rootZone.getAttribute("id"));
            rootZone.setAttribute("id", "@root");
        }
        world.setRootZone(deserializeZone(rootZone, world));
    }

    private Zone deserializeZone(Element zone, WorldFolder world) {
        String localName = zone.getAttribute("name");
        String imagePath = zone.getAttribute("image");
        String id = zone.getAttribute("id");
        // An absent image attribute reads as "" and is stored as null.
        Zone z = new Zone(localName, imagePath.isEmpty() ? null : imagePath, id);
        Dimension tmpDim = deserializeDimension(zone);
        if (tmpDim != null) {
            z.setBackgroundSize(tmpDim);
        }
        // Each child element is either a nested zone, read recursively, or a reference resolved
        // against world. References that resolve to null are dropped together with their
        // coordinates.
        List<Element> contents = XmlUtils.allChildren(zone);
        for (Element el : contents) {
            Model mo;
            if (el.getTagName().equals("zone") == true) {
                mo = deserializeZone(el, world);
            } else {
                mo = deserializeZoneChild(el, world);
            }
            if (mo != null) {
                z.add(mo);
                Point2D.Double pd = v1.deserializeCoord(el);
                z.setLocation(mo, pd.getX(), pd.getY());

                // corners
                if (el.getTagName().equals("partition") == true) {
                    List<Point2D.Double> corners = new ArrayList<Point2D.Double>();
                    for (Element cr : XmlUtils.allChildren(el)) {
                        corners.add(v1.deserializeCoord(cr));
                    }
                    Point2D.Double[] result = new Point2D.Double[corners.size()];
                    corners.toArray(result);
                    z.setCornersPolygon(mo, result);
                }
            }
        }
        return z;
    }

    private Model deserializeZoneChild(Element zoneEl, WorldFolder world) {
        String tagName = zoneEl.getTagName();
        String id = zoneEl.getAttribute("id");
        // Zone children carry only an id, so the matching model must already exist in world.
        // Otherwise the method returns null.
        if (tagName.equals("device") == true) {
            return IdUtils.getDeviceById(world, id);
        } else if (tagName.equals("server") == true) {
            // Servers are found by a linear scan over world's content, comparing ids.
            for (Object conn : world.getContent()) {
                if (conn instanceof Server) {
                    Server serv = (Server) conn;
                    if (serv.getId().equals(id) == true) {
                        return serv;
                    }
                }
            }
        } else if (tagName.equals("panel") == true) {
            return IdUtils.getPanelById(world, id);
        } else if (tagName.equals("partition") == true) {
            return IdUtils.getPartitionById(world, id);
        } else if (tagName.equals("input") == true) {
            return IdUtils.getInputById(world, id);
        } else if (tagName.equals("output") == true) {
            return IdUtils.getOutputById(world, id);
        } else if (tagName.equals("channel") == true) {
            return IdUtils.getChannelById(world, id);
        } else if (tagName.equals("sensor") == true) {
            // Sensor references have the form deviceId#sensorId. The greedy first group splits at
            // the last '#', so "cam#1#3" gives device "cam#1" and sensor "3". An id without '#',
            // or with an empty side, does not match.
            Pattern pattern = Pattern.compile("^(.+)#(.+)$");
            Matcher matcher = pattern.matcher(id);
            if (matcher.matches() == true) {
                Device device = IdUtils.getDeviceById(world, matcher.group(1));
                if (device != null) {
                    for (Sensor tmp : device.getSensors()) {
                        if (tmp.getId().equals(matcher.group(2)) == true) {
                            return tmp;
                        }
                    }
                }
            }
        }
        // Unknown tags and failed server or sensor lookups end here.
        return null;
    }

    private Dimension deserializeDimension(Element zone) {
        try {
            // Both attributes must parse as int. With width="800" and no height, parseInt("")
            // throws and null is returned, so setBackgroundSize is not called.
            return new Dimension(Integer.parseInt(zone.getAttribute("width")), Integer.parseInt(zone.getAttribute("height")));
        } catch (NumberFormatException nfe) {
        }
        return null;
    }

    void applyRelations(WorldFolder just) {
        // Each recorded input gets the channel whose id equals its stored attribute text, looked
        // up in the complete folder.
        for (NotifierEventSource tmp : relations.keySet()) {
            tmp.setRelatedChannel(IdUtils.getChannelById(just, relations.get(tmp)));
        }
    }
}
