package com.norteto.cms.device.api;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.event.ChangeListener;

import org.openide.util.ChangeSupport;

/**
 * A partition of an alarm panel: a group of inputs (by id) armed together.
 */
public class Partition implements Model, ChangeEventSource {

    public enum Arming {
        AWAY, STAY, NODELAY, DISARMED
    }

    public enum Status {
        ACTIVE, OK, ALARM
    }

    private final ChangeSupport changeSupport = new ChangeSupport(this);
    private final Panel panel;
    final Set<String> inputs = Collections.synchronizedSet(new LinkedHashSet<>());
    private String id;
    private String localName;
    private String remoteName;
    private Arming arming = Arming.DISARMED;
    private Status status = Status.OK;
    private boolean iconAlarmed;

    Partition(Panel panel) {
        this.panel = panel;
    }

    public Panel getPanel() {
        return panel;
    }

    @Override
    public String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    /** Local name, then remote name, then the id. */
    @Override
    public String getName() {
        if (localName != null) return localName;
        if (remoteName != null) return remoteName;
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

    /** The ids of the inputs of this partition. */
    public Collection<String> getInputs() {
        return Collections.unmodifiableSet(inputs);
    }

    void addInputs(List<String> ids) {
        inputs.addAll(ids);
        changeSupport.fireChange();
    }

    public Arming getArming() {
        return arming;
    }

    void setArming(Arming arming) {
        if (this.arming != arming) {
            this.arming = arming;
            changeSupport.fireChange();
        }
    }

    public Status getStatus() {
        return status;
    }

    void setStatus(Status status) {
        if (this.status != status) {
            this.status = status;
            changeSupport.fireChange();
        }
    }

    /** UI blink state. */
    public boolean iconIsAlarmed() {
        return iconAlarmed;
    }

    public void setIconState(boolean alarmed) {
        if (this.iconAlarmed != alarmed) {
            this.iconAlarmed = alarmed;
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
