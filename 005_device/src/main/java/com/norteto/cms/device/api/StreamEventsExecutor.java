package com.norteto.cms.device.api;

import com.norteto.util.thread.EventQueueExecutorService;

/**
 * The one executor on which all video stream events run.
 */
public final class StreamEventsExecutor {

    private static EventQueueExecutorService executor;

    private StreamEventsExecutor() {
    }

    public static synchronized EventQueueExecutorService getExecutor() {
        if (executor == null) executor = new EventQueueExecutorService("StreamEvents");
        return executor;
    }
}
