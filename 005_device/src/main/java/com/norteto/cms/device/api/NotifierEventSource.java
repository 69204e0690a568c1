package com.norteto.cms.device.api;

/**
 * Anything an event can come from, such as a channel or the DeviceOrPanel itself. For the latter,
 * getParent returns the same object, which NotifierEvent serialization relies on.
 */
public interface NotifierEventSource
        extends Model {

    /**
     * @return The {@link DeviceOrPanel} that posted the {@link NotifierEvent
     * event}
     */
    DeviceOrPanel getParent();

    /**
     * @return The position of the event source
     */
    int getNumber();

    /**
     * Used to link a {@link NotifierEvent notifier event} to a {@link Channel}
     * to visualize an event ({@code Channel}).
     */
    Channel getRelatedChannel();

    /**
     * Used to link a {@link NotifierEvent notifier event} to a {@link Channel}
     * to visualize an event ({@code Channel}).
     */
    void setRelatedChannel(Channel channel);
}
