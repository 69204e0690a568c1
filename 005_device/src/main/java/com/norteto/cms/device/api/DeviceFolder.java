/*
 * Holds a named folder with a fixed id whose ordered list mixes Connectable and DeviceFolder
 * entries, so folders can nest. Every add, remove and rename notifies registered ChangeListeners
 * through one ChangeSupport, which subclasses can also fire directly.
 */
package com.norteto.cms.device.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.ChangeListener;

import org.openide.util.ChangeSupport;

/**
 * Represents a folder of connectables and other folders.
 */
public abstract class DeviceFolder implements ChangeEventSource {

    private String name;
    private final String id;
    private final List<Object> content;
    protected final ChangeSupport changeSupport;

    public DeviceFolder(String name, String id) {
        // The id must be non-empty, while the name may be null.
        if (id == null || id.isEmpty())
            throw new IllegalArgumentException("invalid id");
        this.id = id;
        this.name = name;
        content = new ArrayList<>();
        changeSupport = new ChangeSupport(this);
    }

    public void add(Connectable c) {
        // Entries keep insertion order, and the list allows duplicates, so adding the same item
        // twice stores it twice.
        content.add(c);
        changeSupport.fireChange();
    }

    public void add(DeviceFolder t) {
        content.add(t);
        changeSupport.fireChange();
    }

    public void remove(Connectable c) {
        // List.remove drops only the first equal entry, and the change event fires whether or not
        // anything was removed.
        content.remove(c);
        changeSupport.fireChange();
    }

    public void remove(DeviceFolder t) {
        content.remove(t);
        changeSupport.fireChange();
    }

    public List<Object> getContent() {
        // Callers get a read-only view that reflects later adds and removes rather than a
        // snapshot.
        return Collections.unmodifiableList(content);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        changeSupport.fireChange();
    }

    public String getId() {
        return id;
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        changeSupport.addChangeListener(listener);
    }

    @Override
    public void removeChangeListener(ChangeListener listener) {
        changeSupport.removeChangeListener(listener);
    }

}
