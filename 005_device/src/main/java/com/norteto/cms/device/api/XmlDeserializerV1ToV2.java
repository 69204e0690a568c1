/*
 * Turns a world of nested MapFolders into a new world with a Zone tree. The first pass,
 * visitFolder, walks folders depth-first, creates a Zone under the parent's zone for each
 * MapFolder and adds every Connectable, at any depth, straight to the new world, while conversion
 * remembers which Zone each MapFolder became. The second pass copies stored coordinates: a
 * sub-folder's coordinates place its Zone, and any other object is added to the folder's Zone and
 * placed there.
 */
package com.norteto.cms.device.api;

import com.google.common.collect.Maps;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.Map;

public class XmlDeserializerV1ToV2 {
    private final WorldFolder oldWorld;
    private WorldFolder newWorld;
    /**
     * Filled by addMapFolder in the first pass and read by setCoordinate in the second; cleared
     * before convert returns.
     */
    private Map<MapFolder, Zone> conversion;

    XmlDeserializerV1ToV2(WorldFolder oldWorld) {
        this.oldWorld = oldWorld;
        this.newWorld = new WorldFolder();
        this.conversion = Maps.newHashMap();
    }

    //-------------------------------------------------

    public WorldFolder convert() throws IOException {
        Zone rootZone = addWorldFolder(oldWorld);
        // First pass: every Zone exists and is linked to its parent before any coordinate is
        // copied.
        visitFolder(oldWorld, rootZone);

        // Now that all Zones are present, I can
        // set the coordinates of their content
        for(Object rootFolderChild: oldWorld.getContent()) {
            if(rootFolderChild instanceof MapFolder) {
                visitMapFolderLocations((MapFolder)rootFolderChild);
            }
        }

        conversion.clear();
        return newWorld;
    }

    //-------------------------------------------------

    private void visitFolder(DeviceFolder f, Zone zone) {
        for(Object child: f.getContent()) {
            // Map folders become Zones, connectables go to the new world.
            if(child instanceof MapFolder) {
                MapFolder mf = (MapFolder) child;
                Zone childZone = addMapFolder(mf, zone);
                visitFolder(mf, childZone);

            } else if(child instanceof Connectable) {
                Connectable obj = (Connectable) child;
                // Folder nesting is not kept for connectables; where they sit inside zones comes
                // only from coordinates in the second pass.
                newWorld.add(obj);
            }
        }
    }

    private void setCoordinate(MapFolder mf, Object child) {
        // Only objects with stored coordinates on this folder are placed; a model without them is
        // never added to any Zone.
        if(mf.getCoordinatesKeySet().contains(child)) {
            Zone childZone = conversion.get(mf);
            Point2D coordinates = mf.getCoordinates(child);

            Model adder;
            if(child instanceof MapFolder) { // We want to set that Zone
                // A sub-folder's Zone was already added to its parent in the first pass, so only
                // its location is set.
                adder = conversion.get(child);

            } else { // We want to set that Model
                adder = (Model) child;
                childZone.add(adder);
            }

            childZone.setLocation(adder, coordinates.getX(), coordinates.getY());
        }
    }

    private void visitMapFolderLocations(MapFolder mf) {
        for(Object child: mf.getContent()) {
            if(child instanceof MapFolder) {
                MapFolder childFolder = (MapFolder) child;
                setCoordinate(mf, childFolder);
                visitMapFolderLocations(childFolder);

            } else if(child instanceof Server) {
                Server server = (Server) child;
                setCoordinate(mf, server);
                // A server's devices use the coordinates stored on the same map folder as the
                // server itself.
                for(Device d: server.getDevices()) {
                    visitDeviceLocations(mf, d);
                }

            } else if(child instanceof Device) {
                visitDeviceLocations(mf, (Device)child);
            }
        }
    }

    private void visitDeviceLocations(MapFolder mf, Device d) {
        setCoordinate(mf, d);
        for(Channel c : d.getChannels()) {
            setCoordinate(mf, c);
        }
        for(Sensor s : d.getSensors()) {
            setCoordinate(mf, s);
        }
    }

    //-------------------------------------------------

    private Zone addWorldFolder(WorldFolder w) {
        // The root Zone takes the world's name, no image and the fixed id "@root".
        Zone zone = new Zone(w.getName(), null, "@root");
        newWorld.setRootZone(zone);
        return zone;
    }

    private Zone addMapFolder(MapFolder mf, Zone parent) {
        Zone child = new Zone(
                mf.getName(), mf.getImagePath(), mf.getId());
        parent.add(child);

        conversion.put(mf, child);
        return child;
    }

    //-------------------------------------------------
}
