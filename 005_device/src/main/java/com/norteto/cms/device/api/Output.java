package com.norteto.cms.device.api;

import java.util.ArrayList;
import java.util.Objects;

import javax.swing.event.ChangeListener;

import org.openide.util.ChangeSupport;

/**
 * A relay output of a device or panel. Status, type and enabled are set by the provider.
 */
public final class Output implements NotifierEventSource, ChangeEventSource {

    public enum Status {
        OPEN, CLOSED, UNKNOWN
    }

    public enum Type {
        BISTABLE, MONOSTABLE
    }

    public enum Action {
        DO_OPEN, DO_CLOSE, DO_IMPULSE
    }

    private final ChangeSupport changeSupport = new ChangeSupport(this);
    private final DeviceOrPanel parent;
    private final String id;
    private String localName;
    private String remoteName;
    private Type type = Type.BISTABLE;
    private Status status = Status.UNKNOWN;
    private boolean enabled = true;
    private Channel relatedChannel;

    Output(DeviceOrPanel parent, String id) {
        this.parent = parent;
        this.id = id;
    }

    @Override
    public DeviceOrPanel getParent() {
        return parent;
    }

    @Override
    public String getId() {
        return id;
    }

    /** Position among the outputs of the parent. */
    @Override
    public int getNumber() {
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
        this.relatedChannel = channel;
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
