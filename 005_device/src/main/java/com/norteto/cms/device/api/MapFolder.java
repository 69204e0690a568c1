/*
 * Keeps a folder of devices together with a background image and a position for each folder item
 * on that image. Positions are stored as fractions of the image size, keyed by item. An item
 * counts as present if it is directly in the content, is a device under a server in the content,
 * or is an event source whose parent is such a device. Path and coordinate changes fire a change
 * through the inherited change support.
 */
package com.norteto.cms.device.api;

import java.awt.Image;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * {@link Folder} whose content will be displayed by a graphical map.
 *
 */
public final class MapFolder
        extends DeviceFolder {

    /**
     * Shared by every map folder as the fallback for loadImage; stays null until setDefaultImage
     * is called.
     */
    private static Image defaultImage;

    private String imagePath;
    private final Map<Object, Point2D> coordMap;

    public MapFolder(String name, String path, String id) {
        super(name, id);
        this.setImagePath(path);
        this.coordMap = new HashMap<>();
    }

    public String getImagePath() {
        return imagePath;
    }

    /**
     * A null, empty or whitespace-only path is stored as null, so loadImage skips reading; a
     * change is fired on every call, even when the value is the same.
     */
    public void setImagePath(String path) {
        if (path != null && !path.trim().isEmpty()) {
            this.imagePath = path;
        } else {
            this.imagePath = null;
        }
        this.changeSupport.fireChange();
    }

    public Image loadImage() {
        Image result = null;
        if (this.getImagePath() != null) {
            // An unreadable file is ignored, and ImageIO.read also returns null for a format it
            // cannot decode; both fall back to the shared default image, which itself may be null.
            try {
                result = ImageIO.read(new File(this.getImagePath()));
            } catch (IOException ex) {
            }
        }
        if (result == null) {
            result = defaultImage;
        }
        return result;
    }

    public static void setDefaultImage(Image image) {
        MapFolder.defaultImage = image;
    }

    private boolean contains(Object o) {
        if (o instanceof NotifierEventSource) {
            return this.containsDeviceUnderServer(((NotifierEventSource) o).getParent());
        }
        if (o instanceof Device) {
            return this.containsDeviceUnderServer((Device) o);
        }
        return this.getContent().contains(o);
    }

    /**
     * A panel only matches if it is listed directly; a device also matches when any server in the
     * content lists it among its devices.
     */
    private boolean containsDeviceUnderServer(DeviceOrPanel d) {
        if (this.getContent().contains(d)) {
            return true;
        }
        for (Object o : this.getContent()) {
            if (o instanceof Server && d instanceof Device) {
                Server s = (Server) o;
                Device dev = (Device) d;
                if (s.getDevices().contains(dev)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void putCoordinates(Object o, Point2D coord) {
        putCoordinates(o, coord.getX(), coord.getY());
    }

    public void putCoordinates(Object o, double x, double y) {
        if (!contains(o)) {
            throw new IllegalArgumentException("Object not in map.");
        }
        // Coordinates are fractions of the image with the bounds included: (1.0, 0.5) is accepted,
        // (1.01, 0.5) is rejected.
        if (x < 0 || x > 1 || y < 0 || y > 1) {
            throw new IllegalArgumentException("Coordinates out of range.");
        }
        this.coordMap.put(o, new Point2D.Double(x, y));
        this.changeSupport.fireChange();
    }

    public Point2D getCoordinates(Object o) {
        if (contains(o) && this.coordMap.containsKey(o)) {
            return (Point2D) this.coordMap.get(o).clone();
        }
        return null;
    }

    public void removeCoordinates(Object o) {
        this.coordMap.remove(o);
        this.changeSupport.fireChange();
    }

    public Set<Object> getCoordinatesKeySet() {
        Set<Object> filteredCoordinates = new HashSet<>();
        for (Object o : this.coordMap.keySet()) {
            if (this.contains(o)) {
                filteredCoordinates.add(o);
            }
        }
        return Collections.unmodifiableSet(filteredCoordinates);
    }
}
