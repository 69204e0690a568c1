package com.norteto.cms.device.api;

/**
 * Something the program connects to: a device, a panel or a server. Change events carry the
 * connectable itself as source.
 */
public interface Connectable extends ChangeEventSource {

    Device.Status connect();

    boolean isConnected();

    void disconnect();

    void dispose();

    /** Only user-connectable models are connected at start-up and have editable properties. */
    boolean isUserConnectable();
}
