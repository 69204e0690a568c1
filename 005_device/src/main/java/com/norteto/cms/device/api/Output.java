/*
 * Relay output held by a device or panel, with a type, a status, an enabled flag and an optional
 * related channel. Each setter changes its field and calls changeSupport.fireChange only when the
 * new value differs, so setting the same value again fires nothing. The setters for type, status
 * and enabled are package-private, while the related channel can be set from any package.
 */
package com.norteto.cms.device.api;

import java.util.ArrayList;

/**
 * A relay output of a device or panel. Status, type and enabled are set by the provider.
 */
public final class Output extends NamedPart implements NotifierEventSource {

    public enum Status {
        OPEN, CLOSED, UNKNOWN
    }

    public enum Type {
        BISTABLE, MONOSTABLE
    }

    public enum Action {
        DO_OPEN, DO_CLOSE, DO_IMPULSE
    }

    private final DeviceOrPanel parent;
    private Type type = Type.BISTABLE;
    private Status status = Status.UNKNOWN;
    private boolean enabled = true;
    private Channel relatedChannel;

    /**
     * Package-private; the id goes into the field inherited from NamedPart, and the parent is
     * fixed for the life of the output.
     */
    Output(DeviceOrPanel parent, String id) {
        this.parent = parent;
        this.id = id;
    }

    @Override
    public DeviceOrPanel getParent() {
        return parent;
    }

    /** Position among the outputs of the parent. */
    @Override
    public int getNumber() {
        // Copies the parent's outputs (a panel's map values or a device's collection) into a list
        // and returns this output's index, or -1 if it is not there; for a panel the order is that
        // of its map's values, and each call is linear in the number of outputs.
        return new ArrayList<>(
                parent instanceof Panel ? ((Panel) parent).getOutputs().values() : ((Device) parent).getOutputs())
                .indexOf(this);
    }

    @Override
    public Channel getRelatedChannel() {
        return relatedChannel;
    }

    @Override
    public void setRelatedChannel(Channel channel) {
        // Compared by reference, so setting a different Channel instance fires a change even if it
        // describes the same channel.
        if (this.relatedChannel != channel) {
            this.relatedChannel = channel;
            changeSupport.fireChange();
        }
    }

    public Type getType() {
        return type;
    }

    void setType(Type type) {
        if (this.type != type) {
            this.type = type;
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

    public boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            changeSupport.fireChange();
        }
    }
}
