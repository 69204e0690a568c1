/*
 * Holds what every model of the world shares: an id, a local name set from public code, a remote
 * name set from package code, and a ChangeSupport whose events carry the model as source. Both
 * name setters first pass the value through Device.sanitize and fire only when the sanitized value
 * differs from the stored one, compared with Objects.equals so null values compare too.
 */
package com.norteto.cms.device.api;

import java.util.Objects;

import javax.swing.event.ChangeListener;

import org.openide.util.ChangeSupport;

/**
 * What the models of the world share: an id, local and remote names, and change events with the
 * model itself as source.
 */
abstract class NamedPart implements ChangeEventSource {

    /**
     * Package-visible so subclasses such as Input, Output and Partition fire on it directly.
     */
    final ChangeSupport changeSupport = new ChangeSupport(this);
    /**
     * Package-visible because the Output and Server constructors assign it directly; setId is the
     * other way in.
     */
    String id;
    private String localName;
    private String remoteName;

    public String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    /** Local name, then remote name, then the default name. */
    public String getName() {
        if (localName != null) return localName;
        if (remoteName != null) return remoteName;
        // Subclasses override the default name; here it falls back to the id, so a part with no
        // names and no id gives null.
        return getDefaultName();
    }

    String getDefaultName() {
        return id;
    }

    @Override
    public String toString() {
        return getName();
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        String sanitized = Device.sanitize(localName);
        if (!Objects.equals(this.localName, sanitized)) {
            this.localName = sanitized;
            changeSupport.fireChange();
        }
    }

    public String getRemoteName() {
        return remoteName;
    }

    void setRemoteName(String remoteName) {
        String sanitized = Device.sanitize(remoteName);
        if (!Objects.equals(this.remoteName, sanitized)) {
            this.remoteName = sanitized;
            changeSupport.fireChange();
        }
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        changeSupport.addChangeListener(listener);
    }

    @Override
    public void removeChangeListener(ChangeListener listener) {
        changeSupport.removeChangeListener(listener);
    }

    void fireChange() {
        changeSupport.fireChange();
    }
}
