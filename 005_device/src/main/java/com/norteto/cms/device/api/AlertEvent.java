/*
 * An event carrying an alert type string beside its source; the type is fixed at construction and
 * shown with the source in toString.
 */
package com.norteto.cms.device.api;

import java.util.EventObject;

/**
 * An alert of the given type sent through {@link AlertNotifier}.
 */
public final class AlertEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String type;

    public AlertEvent(String type, Object source) {
        super(source);
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "AlertEvent " + type + " from " + getSource();
    }
}
