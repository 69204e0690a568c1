/*
 * Models one partition of a panel as a set of input ids, not Input objects, kept synchronized and
 * in insertion order; Panel.doChangePartitions trims and extends this set. Arming and status come
 * from the provider through package setters, while the icon state is a public UI flag; each fires
 * a change only when its value changes.
 */
package com.norteto.cms.device.api;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A partition of an alarm panel: a group of inputs (by id) armed together.
 */
public class Partition extends NamedPart implements Model {

    public enum Arming {
        AWAY, STAY, NODELAY, DISARMED
    }

    public enum Status {
        ACTIVE, OK, ALARM
    }

    private final Panel panel;
    final Set<String> inputs = Collections.synchronizedSet(new LinkedHashSet<>());
    private Arming arming = Arming.DISARMED;
    private Status status = Status.OK;
    private boolean iconAlarmed;

    Partition(Panel panel) {
        this.panel = panel;
    }

    public Panel getPanel() {
        return panel;
    }

    /** The ids of the inputs of this partition. */
    public Collection<String> getInputs() {
        // A read-only view over the live set, so later changes show through it.
        return Collections.unmodifiableSet(inputs);
    }

    void addInputs(List<String> ids) {
        inputs.addAll(ids);
        // Fires even when every id in the list was already present.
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
}
