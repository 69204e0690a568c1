package com.norteto.cms.device.api;

import java.util.EventObject;

/**
 * This class represents a count event, arrived from the device or the panel.
 * <p>
 * Listeners should expect events of different origin, from panels to channels,
 * and they normally need to filter out events of uninteresting origin. To help
 * this task some convenience classes are provided which help to find the object
 * associated with the event: {@link DeviceOrPanel}.
 */
public class CountEvent extends EventObject {

    private static final long serialVersionUID = -5628466291461133537L;

    private final int counter;
    private final CountStatus status;
    private final int threshold;

    /**
     * The event source is the device or panel that reported the count; getSource returns it.
     */
    CountEvent(DeviceOrPanel panel, int counter, CountStatus status, int threshold) {
        super(panel);
        this.counter = counter;
        this.status = status;
        this.threshold = threshold;
    }

    public int getCounter() {
        return counter;
    }

    public CountStatus getStatus() {
        return status;
    }

    public int getThreshold() {
        return threshold;
    }

    /**
     * Status reported by the provider alongside the counter and threshold.
     */
    public enum CountStatus {

        FREE, WARNING, FULL;

    }

}
