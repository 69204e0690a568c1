/*
 * Rebuilds the device model from an XML document into a WorldFolder tree. read parses the stream
 * only when no Document was given, takes the first "world" child of the root element, and walks it
 * recursively through deserializeObject, building maps, servers and devices. The "related"
 * attribute of every channel and sensor is only recorded in relations during the walk and resolved
 * by applyRelations once the whole tree exists. Map folders also store x/y coordinates for their
 * children and for the channels and sensors under their devices, matched to elements by position.
 */
package com.norteto.cms.device.api;

import com.google.common.collect.ImmutableList;
import com.norteto.cms.device.util.IdUtils;
import com.norteto.util.xml.XmlUtils;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Classe responsabile della deserializzazione degli oggetti del modello
 * dei dispositivi.
 *
 * <p>Gli oggetti usano uno schema XML per rappresentare la propria
 * configurazione.<br/>
 * Questa classe permette di recuperare gli oggetti contenuti in un documento.
 */
final class XmlDeserializerV1 {
    // -- Attributi --

    private final InputStream is;
    /**
     * Set by the Document constructor, or parsed from is on the first read.
     */
    private Document document;
    /**
     * Maps each channel or sensor to the raw id text of its "related" attribute until
     * applyRelations resolves it.
     */
    private Map<NotifierEventSource, String> relations;

    // -- Costruttori --

    XmlDeserializerV1(InputStream is) {
        this.is = is;
    }

    /**
     * Creates relations here so the package-level deserialize methods can be called directly
     * without read.
     */
    XmlDeserializerV1(Document document) {
        this.is = null;
        this.document = document;
        relations = new HashMap<>();
    }

    // -- Metodi pubblici --

    /**
     * Carica gli oggetti da uno stream
     * @return radice unica per la gerarchia
     * @throws IOException se si presenta un errore di I/O
     */
    public WorldFolder read() throws IOException {
        // The stream is parsed only once; later reads reuse the same Document.
        if(document == null) document = XmlUtils.xmlDocument(is);

        Element wElem =
                XmlUtils.firstChild(document.getDocumentElement(), "world");
        // A fresh map on each read, so relations recorded by an earlier read are not applied
        // again.
        relations = new HashMap<>();

        WorldFolder w = deserializeWorld(wElem);
        // Relations are applied only after the whole world is built, since a related channel may
        // be defined later in the document.
        applyRelations(w);
        return w;
    }

    // -- Metodi di package --

    Object deserializeObject(Element elem) {
        final String tag = elem.getTagName();

        if(tag.equals("device")) return deserializeDevice(elem);
        if(tag.equals("server")) return deserializeServer(elem);
        if(tag.equals("map")) return deserializeMap(elem);

        // Any tag other than device, server or map is read as a world, with the assertion as the
        // only check.
        assert tag.equals("world");
        return deserializeWorld(elem);
    }

    // -- Metodi privati --

    private WorldFolder deserializeWorld(Element wElem) {
        WorldFolder w = new WorldFolder();

        w.setName(wElem.getAttribute("name"));

        for(Element child: XmlUtils.children(wElem, "map|device|server")) {
            add(w, deserializeObject(child));
        }
        return w;
    }

    private MapFolder deserializeMap(Element mapElem) {
        String name  = mapElem.getAttribute("name");
        String image = mapElem.getAttribute("image");
        String id    = mapElem.getAttribute("id");
        // DOM getAttribute returns an empty string for a missing attribute, so a map without an id
        // gets a new one from Devices.newId.
        if(id.isEmpty()) id=Devices.newId();
        
        MapFolder map = new MapFolder(name, image, id);

        for(Element child: XmlUtils.children(mapElem, "map|device|server")) {
            Object child2 = deserializeObject(child);
            add(map, child2);

            // Coordinates of the child itself on this map; null when x or y is missing or not a
            // number.
            Point2D.Double coord = deserializeCoord(child);
            if (coord != null) map.putCoordinates(child2, coord);

            if (child2 instanceof Device) {
                deserializeCoordUnderDevice(child,
                        (Device)child2, map);
            }
            else if (child2 instanceof Server) {
                Server s = (Server) child2;
                int i = 0;
                // The i-th device element is paired with the i-th device of the server, matching
                // the order in which deserializeServer created them.
                for (Element deviceElem : XmlUtils.children(child, "device")) {
                    deserializeCoordUnderDevice(deviceElem,
                            s.getDevices().get(i++), map);
                }
            }
        }

        return map;
    }

    private void deserializeCoordUnderDevice(Element child,
            Device d, MapFolder map)
    {
        Point2D.Double coord = deserializeCoord(child);
        if (coord != null) map.putCoordinates(d, coord);
        // Channel and sensor elements are matched by position: the second channel element gets the
        // device's channel at index 1, and so on.
        int idx = 0;
        for (Element channelElem : XmlUtils.children(child, "channel")) {
            Point2D.Double coord2 = deserializeCoord(channelElem);
            Channel c = d.getChannels().get(idx++);
            if (coord2 != null) map.putCoordinates(c, coord2);
        }
        idx = 0;
        for (Element sensorElem : XmlUtils.children(child, "sensor")) {
            Point2D.Double coord2 = deserializeCoord(sensorElem);
            Sensor s = d.getSensors().get(idx++);
            if (coord2 != null) map.putCoordinates(s, coord2);
        }
    }

    Point2D.Double deserializeCoord(Element elem) {
        Double x, y;
        try {
            // A missing attribute reads as an empty string and parseDouble throws on it, so
            // x="12.5" with no y gives null, not a point.
            x = Double.parseDouble(elem.getAttribute("x"));
            y = Double.parseDouble(elem.getAttribute("y"));
        } catch (NumberFormatException ex) {
            return null;
        }
        return new Point2D.Double(x, y);
    }

    private Server deserializeServer(Element serverElem) {
        String id = serverElem.getAttribute("id");
        // settings must exist
        Map<String, String> settings = XmlUtils.attributesMap(
                XmlUtils.firstChild(serverElem, "settings"));
        Server s = Devices.newServer(settings, id);

        s.setLocalName(serverElem.getAttribute("name"));

        // Device children of a server are read only when it has a discovery element.
        Element discovery = XmlUtils.firstChild(serverElem, "discovery");
        if (discovery != null) {
            s.setRemoteName(
                    XmlUtils.attributesMap(discovery).get("remoteName"));
            s.setDiscovered(true);

            List<String> devicesKeys = new ArrayList<>();
            Map<String, String> devicesIds = new HashMap<>();

            for (Element child : XmlUtils.children(serverElem, "device")) {
                String childKey = child.getAttribute("key");
                devicesKeys.add(childKey);
                devicesIds.put(childKey, child.getAttribute("id"));
                // The key list grows by one on each pass and is handed over whole again; after the
                // second device element it is [k1, k2], and the device at index 1 is the one
                // filled below.
                s.doSetChildrenKeys(devicesKeys, devicesIds);
                // here we must retrieve the device we have just created
                // (it is the last one in the list)
                // and recursively deserialize its properties
                deserializeDevice2(s.getDevices().get(s.getDevices().size()-1),
                        child);
            }
        }

        return s;
    }

    private Device deserializeDevice(Element deviceElem) {
        String id = deviceElem.getAttribute("id");
        // settings must exist
        Map<String, String> settings = XmlUtils.attributesMap(
                XmlUtils.firstChild(deviceElem, "settings"));
        Device d = Devices.newDevice(settings, id);

        deserializeDevice2(d, deviceElem);

        return d;
    }

    /**
     * Shared by standalone devices and devices under a server; d already exists, so only its
     * names, flags, notes and children are set here.
     */
    private void deserializeDevice2(Device d, Element deviceElem) {
        d.setLocalName(deviceElem.getAttribute("name"));

        deserializeEvAlSettings(deviceElem, d);

        Element notesElem = XmlUtils.firstChild(deviceElem, "notes");
        if (notesElem != null) {
            deserializeNotes(notesElem, d);
        }

        Element discovery = XmlUtils.firstChild(deviceElem, "discovery");
        // Channels, sensors and outputs are read only for a discovered device.
        if (discovery != null) {
            Map<String, String> attrs = XmlUtils.attributesMap(discovery);
            d.setRemoteName(attrs.get("remoteName"));
            d.setModelName(attrs.get("modelName"));
            d.setSerialNumber(attrs.get("serialNumber"));
            d.setDiscovered(true);

            for (Element child : XmlUtils.children(deviceElem, "channel")) {
                deserializeChannel(child, d);
            }
            for (Element child : XmlUtils.children(deviceElem, "sensor")) {
                deserializeSensor(child, d);
            }
            for (Element child : XmlUtils.children(deviceElem, "output")) {
                deserializeOutput(child, d.outputSupport);
            }
        }
    }

    void deserializeEvAlSettings(Element deviceElem,
            DeviceOrPanel d)
    {
        // Boolean.valueOf is true only for "true" in any case; a missing attribute reads as "" and
        // gives false.
        boolean eval = Boolean.valueOf(deviceElem.getAttribute("evSet"));
        boolean aval = Boolean.valueOf(deviceElem.getAttribute("alSet"));
        EvAlSettings evAlSettings = d.getEvAlSettings();
        evAlSettings.setEvents(eval);
        evAlSettings.setAlarms(aval);
    }

    void deserializeNotes(Element notesElem,
            DeviceOrPanel d)
    {
        String text = notesElem.getAttribute("text");
        // Coordinates are parsed as doubles and truncated toward zero, so x="10.9" gives 10; a
        // missing x or y throws NumberFormatException here.
        double x = Double.parseDouble(notesElem.getAttribute("x"));
        double y = Double.parseDouble(notesElem.getAttribute("y"));
        Point location = new Point((int)x, (int)y);

        Notes notes = new Notes(text, location);
        d.setNotes(notes);
    }

    private void deserializeChannel(Element elem, Device d) {
        // Without an id the channel takes the index it will occupy: with two channels already
        // present it gets "2".
        String id = elem.hasAttribute("id")
                ? elem.getAttribute("id")
                : Integer.toString(d.getChannels().size());

        /* ======================================
           Aggiunta del canale:
           1 - prendiamo gli id dei canali già presenti;
           2 - aggiungiamo il nuovo id;
           3 - chiamiamo una unica volta il metodo di cambio
               cardinalità.
        */
        List<String> chIds = new ArrayList<>();
        for(Channel c: d.getChannels()) {
            chIds.add(c.getId());
        }
        chIds.add(id);
        d.doChangeChannels(chIds);

        Channel c = d.getChannel(id);
        c.setLocalName(elem.getAttribute("name"));

        // The related channel must be set when all channels have been
        // added to the device
        relations.put(c, elem.getAttribute("related"));

        Element discovery = XmlUtils.firstChild(elem, "discovery");
        Map<String, String> attrs = XmlUtils.attributesMap(discovery);
        c.setRemoteName(attrs.get("remoteName"));
        // parseBoolean gives false for null or any text other than "true" in any case.
        c.setPTZ(Boolean.parseBoolean(attrs.get("ptz")));
    }

    private void deserializeSensor(Element elem, Device d) {

        // aggiunta robusta
        int n = d.getSensors().size();
        // The sensor count grows by one and the new sensor sits at index n; its id is replaced
        // only when the element has one.
        d.doChangeSensorsSize(n+1);
        Sensor s = d.getSensors().get(n);

        s.setLocalName(elem.getAttribute("name"));

        relations.put(s, elem.getAttribute("related"));

        if (elem.hasAttribute("id"))
            s.setId(elem.getAttribute("id"));

        Element discovery = XmlUtils.firstChild(elem, "discovery");
        Map<String, String> attrs = XmlUtils.attributesMap(discovery);
        s.setRemoteName(attrs.get("remoteName"));
    }

    void deserializeOutput(Element elem, OutputSupport support) {
        // elements without id are skipped
        if(!elem.hasAttribute("id")) return;

        String id = elem.getAttribute("id");
        // Existing output ids, in keySet iteration order, plus the new one are passed as a single
        // immutable list.
        List<String> oldList = new ArrayList<>(support.getOutputs().keySet());
        oldList.add(id);
        support.changeOutputs(
                ImmutableList.<String>builder().addAll(oldList).build());

        Output o = support.getOutput(id);
        o.setLocalName(elem.getAttribute("name"));

        Element discovery = XmlUtils.firstChild(elem, "discovery");
        Map<String, String> attrs = XmlUtils.attributesMap(discovery);
        o.setRemoteName(attrs.get("remoteName"));

        // A missing type makes get return null and valueOf throw NullPointerException, while an
        // unknown name throws IllegalArgumentException; either way the output keeps its current
        // type.
        try {
            o.setType(Output.Type.valueOf(attrs.get("type")));
        } catch (IllegalArgumentException | NullPointerException ex) {
            //missing or invalid type
        }
    }

    /** "Aggiunge" l'oggetto passato come parametro ad una cartella
     *
     * @param folder cartella dove verrà aggiunto il parametro
     * @param obj connectable o folder
     */
    private void add(DeviceFolder folder, Object obj) {
        // Objects that are not Connectable are cast to DeviceFolder, so deserializeObject's maps
        // and worlds take the folder overload.
        if (obj instanceof Connectable)
            folder.add((Connectable) obj);
        else
            folder.add((DeviceFolder)obj);
    }

    void applyRelations(WorldFolder w) {
        Set<NotifierEventSource> eventSrcs = relations.keySet();
        for (NotifierEventSource s : eventSrcs) {
            // Each recorded id is looked up in the finished world w through IdUtils.
            s.setRelatedChannel(IdUtils.getChannelById(w, relations.get(s)));
        }
    }
}
