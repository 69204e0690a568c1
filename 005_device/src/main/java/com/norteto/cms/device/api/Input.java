/*
 * Models one input of a panel. It keeps a back reference to its panel and takes its position from
 * the order of the panel's input map. Its status is set from package code and fires a change event
 * only when the value really changes. Its related channel is held by a RelatedChannelSupport whose
 * default channel is null.
 */
package com.norteto.cms.device.api;

import com.norteto.cms.device.impl.RelatedChannelSupport;

import java.util.ArrayList;

/**
 * An input (alarm zone) of a panel.
 */
public final class Input extends NamedPart implements NotifierEventSource {

    public enum Status {
        ACTIVE, OK, TAMPER, FAULT, ALARM, BYPASSED
    }

    private final RelatedChannelSupport relatedChannelSupport;
    private final Panel panel;
    private Status status = Status.OK;

    /**
     * Panel.doChangePartitions creates inputs this way and sets the id right after, so the id
     * stays null until then.
     */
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
        // Copies the live input values into a list and finds this input in it, which gives -1 once
        // the panel no longer holds this input.
        return new ArrayList<>(panel.getInputs().values()).indexOf(this);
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

    public Status getStatus() {
        return status;
    }

    void setStatus(Status status) {
        // An equal status does nothing, so repeated reports of the same state fire no event.
        if (this.status != status) {
            this.status = status;
            changeSupport.fireChange();
        }
    }
}
