package com.norteto.cms.device.api;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.swing.event.ChangeListener;

import org.openide.modules.Places;
import org.openide.util.ChangeSupport;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;

/**
 * A zone is a model that contains a background image and a list of models. Each
 * child model has a two dimensional location in the zone.
 */
public final class Zone implements Model, ChangeEventSource {
  /**
   * Property names passed in PropertyChangeEvents. PROP_LOCATIONS and PROP_ORDER events carry null
   * old and new values.
   */
  public static final String PROP_CONTENT = "content";
  public static final String PROP_IMAGE_PATH = "imagePath";
  public static final String PROP_LOCATIONS = "locations";
  public static final String PROP_NAME = "name";
  public static final String PROP_ORDER = "order";
  public static final String ROOT_ID = "@root";
  public static final String SYS_OLDID = "com.norteto.cms.old-root-zone-id";

  /**
   * The root zone always gets the fixed ROOT_ID, so it can be told apart from zones that get
   * generated ids.
   */
  public static Zone newRootZone() {
    return new Zone(NbBundle.getMessage(Zone.class, "LBL_RootZoneName"), null,
            ROOT_ID);
  }

  /**
   * Children in insertion order, each mapped to its location in the zone. This order is the
   * display order that reorder rebuilds.
   */
  private final Map<Model, Point2D.Double> content = new LinkedHashMap<>();
  /**
   * Polygons are stored as copies. A model passed with null coordinates maps to an empty array,
   * not to null.
   */
  private final Map<Object, Point2D.Double[]> cornersPolygon = new LinkedHashMap<>();
  private final List<PropertyChangeListener> listeners = new CopyOnWriteArrayList<>();

  private final String id;
  private String name;
  private String imagePath;
  private Dimension backgroundSize;
  private final ChangeSupport changeSupport;
  /**
   * Shared by all zones and returned by loadImage when no own image can be read. Stays null until
   * setDefaultImage is called.
   */
  private static Image DEFAULT_IMAGE;

  public Zone(String name, String imagePath) {
    this(name, imagePath, Devices.newId());
  }

  /**
   * The id must be non-null and non-empty, and the name must be non-null. imagePath may be null.
   */
  public Zone(String name, String imagePath, String id) {
    Preconditions.checkNotNull(id);
    Preconditions.checkArgument(!id.isEmpty());
    Preconditions.checkNotNull(name);
    this.id = id;
    this.name = name;
    this.imagePath = imagePath;
    changeSupport = new ChangeSupport(this);
  }

  /**
   * Returns an immutable list containing the child models contained in this
   * zone.
   *
   * @return a list containing the child models of this zone
   */
  public List<Model> getContent() {
    // This is a snapshot copy, so later changes to the zone do not show in it. Events use it as
    // their old and new values.
    return ImmutableList.copyOf(content.keySet());
  }

  /**
   * Adds the specified model to the content of this zone. If this model was
   * already contained in the zone nothing happens.
   *
   * @param child the model to add
   */
  public void add(Model child) {
    Preconditions.checkNotNull(child);
    if (!content.containsKey(child)) {
      // The snapshot is taken before the put, so the event carries two distinct lists.
      List<Model> old = getContent();
      // A new child starts at the origin (0, 0).
      content.put(child, new Point2D.Double());
      fire(PROP_CONTENT, old, getContent());
      changeSupport.fireChange();
    }
  }

  /**
   * Removes the specified model from the content of this zone. If this model
   * was not contained in the zone nothing happens.
   *
   * @param child the model to remove
   */
  public void remove(Model child) {
    // Removing a model that is not in the zone, including null, fires nothing.
    List<Model> old = getContent();
    if (content.remove(child) != null) {
      fire(PROP_CONTENT, old, getContent());
      changeSupport.fireChange();
    }
  }

  /**
   * Return the location attached to the specified model in this zone.
   *
   * @param child the model whose location is returned
   * @return null if the model is not contained in the zone, its location
   * otherwise
   */
  public Point2D.Double getLocation(Model child) {
    Point2D.Double loc = content.get(child);
    if (loc == null) {
      return null;
    }
    // Returns a copy, so callers cannot move the stored point.
    return new Point2D.Double(loc.x, loc.y);
  }

  /**
   * Sets the location attached to the specified model in this zone.
   *
   * @param child the model to relocate
   * @param x the x coordinate of the new location
   * @param y the y coordinate of the new location
   * @throws IllegalArgumentException if the specified model is not contained in
   * this zone
   */
  public void setLocation(Model child, double x, double y) {
    if (!content.containsKey(child)) {
      throw new IllegalArgumentException("Model not in map");
    }
    Point2D.Double loc = new Point2D.Double(x, y);
    // put returns the previous location, and events fire only when the location actually changed.
    if (!loc.equals(content.put(child, loc))) {
      fire(PROP_LOCATIONS, null, null);
      changeSupport.fireChange();
    }
  }
  /**
   * Returns the stored array itself, or null for a model never passed to setCornersPolygon.
   */
  public Point2D.Double[] getCornersPolygon(Model child) {
    return  cornersPolygon.get(child);
  }
  /**
   * Deep-copies the points. The model need not be in content. Only a ChangeEvent fires, even when
   * the polygon is unchanged.
   */
  public void setCornersPolygon(Model m ,  Point2D.Double[] coords) {
      Point2D.Double[]  cp = null;
      if (coords != null){
          cp = new Point2D.Double[coords.length];
       for(int i = 0; i < coords.length; i++)
           cp[i] = new Point2D.Double(coords[i].getX(), coords[i].getY()); 
      }
      else
          cp = new Point2D.Double[0];
      this.cornersPolygon.put(m, cp);
      changeSupport.fireChange();
  }
  /**
   * Returns the path to a background image for this zone that is to be
   * displayed at runtime.
   *
   * @return a {@code String} representing the path to an image
   * @see #setImagePath(java.io.File)
   */
  String getImagePath() {
    return imagePath;
  }

  /**
   * Sets the background image file that is to be displayed when running this
   * zone. The file is copied into the media directory.
   *
   * @param imageFile the image file to use, or {@code null} to clear the image
   * @see #getImagePath()
   */
  public void setImagePath(File imageFile) {
    String oldPath = getImagePath();
    try {
      if (imageFile == null) {
        imagePath = null;
      } else {
        // A random name keeps copies of files with the same name from overwriting each other.
        File targetFile = new File(getMediaDirectory(), UUID.randomUUID().
                toString());
        Files.copy(imageFile.toPath(), targetFile.toPath());
        imagePath = targetFile.getName();
      }
      // The old file is deleted only after the new copy succeeded. If the copy throws, both
      // imagePath and the old file stay as they were.
      removeIfLocal(oldPath);
    } catch (Exception ex) {
      Exceptions.printStackTrace(ex);
    }
    // No event fires when nothing changed, including after a failed copy.
    if (!Objects.equal(oldPath, imagePath)) {
      fire(PROP_IMAGE_PATH, oldPath, imagePath);
      changeSupport.fireChange();
    }
  }

  private File getMediaDirectory() {
    // Created on first use under the user directory.
    File dir = new File(Places.getUserDirectory(), "media");
    if (!dir.isDirectory()) {
      dir.mkdir();
    }
    return dir;
  }

  private void removeIfLocal(String path) {
    // Absolute paths point outside the media directory and are never deleted.
    if (path != null && !new File(path).isAbsolute()) {
      new File(getMediaDirectory(), path).delete();
    }
  }

  /**
   * Falls back to DEFAULT_IMAGE when there is no path, when reading fails, or when ImageIO returns
   * null for an unreadable format. May return null if no default has been set.
   */
  public Image loadImage() {
    Image result = null;
    if (getImagePath() != null) {
      File imageFile;
      if (new File(getImagePath()).isAbsolute()) {
        imageFile = new File(getImagePath());
      } else {
        imageFile = new File(getMediaDirectory(), getImagePath());
      }
      try {
        result = ImageIO.read(imageFile);
      } catch (IOException ex) {
        Exceptions.printStackTrace(ex);
      }
    }
    if (result == null) {
      result = DEFAULT_IMAGE;
    }
    return result;
  }

  public static void setDefaultImage(Image img) {
    DEFAULT_IMAGE = img;
  }

  /**
   * The background image for this zone has an associated size. This method
   * returns the size of this background image.
   *
   * @return {@code null} if no size has been set for this zone, the
   * size of the background image otherwise
   */
  public Dimension getBackgroundSize() {
    // Copies go in and out, so callers cannot resize the stored dimension.
    return backgroundSize == null ? null : new Dimension(backgroundSize);
  }

  /**
   * The background image for this zone has an associated size. This method
   * sets the size of this background image to be used in map views of this
   * zone.
   *
   * @param size the size of the background image
   */
  public void setBackgroundSize(Dimension size) {
    // Fires only a ChangeEvent, even when the size is unchanged.
    backgroundSize = size == null ? null : new Dimension(size);
    changeSupport.fireChange();
  }

  /**
   * Reorders the content of this zone using the specified reordering array.
   *
   * @param reorder the order of the models in the map -- the value at position
   * {@code i} is the new index of the model at position {@code i} in the
   * previous order.
   */
  public void reorder(int[] reorder) {
    // reorder must be a permutation of 0..n-1. Otherwise indexOf returns -1 and get throws.
    // Example: for [A, B, C] and {2, 0, 1}, new slot 0 takes old index 1 (B), giving [B, C, A].
    // Locations move with their models.
    Preconditions.checkArgument(reorder.length == content.size());
    List<Model> models = getContent();
    Map<Model, Point2D.Double> newContent = new LinkedHashMap<>(content.size());
    for (int i = 0; i < content.size(); i++) {
      Model key = models.get(Ints.indexOf(reorder, i));
      newContent.put(key, content.get(key));
    }

    // content is final, so it is refilled in place.
    content.clear();
    content.putAll(newContent);

    fire(PROP_ORDER, null, null);
    changeSupport.fireChange();
  }

  // <editor-fold defaultstate="collapsed" desc="boilerplate Model methods">
  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    Preconditions.checkNotNull(name);
    String oldName = this.name;
    this.name = name;
    // Events fire only when the name actually changes.
    if (!name.equals(oldName)) {
      fire(PROP_NAME, oldName, name);
      changeSupport.fireChange();
    }
  }

  @Override
  public String getId() {
    return id;
  }
  // </editor-fold>

  public void dispose() {
    // Nested zones are disposed recursively before this zone deletes its own media-directory
    // image.
    List<Model> models = getContent();
    for (Model m : models) {
      Model child = m;
      if (child instanceof Zone) {
        ((Zone) child).dispose();
      }
    }
    removeIfLocal(imagePath);
  }

  // <editor-fold defaultstate="collapsed" desc="boilerplate PropertyChangeListener methods">
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    // Null listeners are ignored.
    if (listener != null) {
      listeners.add(listener);
    }
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    listeners.remove(listener);
  }

  /**
   * The copy-on-write list lets a listener unregister while events are being fired.
   */
  private void fire(String prop, Object oldValue, Object newValue) {
    for (PropertyChangeListener listener : listeners) {
      listener.propertyChange(new PropertyChangeEvent(this, prop, oldValue, newValue));
    }
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="boilerplate ChangeEventSource methods">
  @Override
  public void addChangeListener(ChangeListener l) {
    changeSupport.addChangeListener(l);
  }

  @Override
  public void removeChangeListener(ChangeListener l) {
    changeSupport.removeChangeListener(l);
  }
  // </editor-fold>
}
