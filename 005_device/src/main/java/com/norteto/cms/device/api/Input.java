package com.norteto.cms.device.api;

import com.norteto.cms.device.impl.RelatedChannelSupport;

import java.util.ArrayList;
import java.util.Objects;

import javax.swing.event.ChangeListener;

import org.openide.util.ChangeSupport;

/**
 * An input (alarm zone) of a panel.
 */
public final class Input implements NotifierEventSource, ChangeEventSource {

    public enum Status {
        ACTIVE, OK, TAMPER, FAULT, ALARM, BYPASSED
    }

    private final ChangeSupport changeSupport = new ChangeSupport(this);
    private final RelatedChannelSupport relatedChannelSupport;
    private final Panel panel;
    private String id;
    private String localName;
    private String remoteName;
    private Status status = Status.OK;

    Input(Panel panel) {
        this.panel = panel;
        relatedChannelSupport = new RelatedChannelSupport() {
            @Override
            protected Channel defaultRelatedChannel() {
                return null;
            }
        };
    }

    @Override
    public Panel getParent() {
        return panel;
    }

    /** Position among the inputs of the panel. */
    @Override
    public int getNumber() {
        return new ArrayList<>(panel.getInputs().values()).indexOf(this);
    }

    @Override
    public String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    @Override
    public Channel getRelatedChannel() {
        return relatedChannelSupport.getRelatedChannel();
    }

    @Override
    public void setRelatedChannel(Channel channel) {
        relatedChannelSupport.setRelatedChannel(channel);
        changeSupport.fireChange(); // the world is saved on model changes
    }

    Channel getNonDefaultRelatedChannel() {
        return relatedChannelSupport.getNonDefaultRelatedChannel();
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

    public Status getStatus() {
        return status;
    }

    void setStatus(Status status) {
        if (this.status != status) {
            this.status = status;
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
