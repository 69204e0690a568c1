/*
 * Lists a fixed set of event type keys and hands out a new BasicEventDisplayer for any requested
 * type. The map's keys are what getEventTypes exposes, and the type argument plays no part in
 * choosing the displayer.
 */
package com.norteto.cms.ui.event;

import com.norteto.cms.ui.event.spi.EventDisplayer;
import com.norteto.cms.ui.event.spi.EventDisplayerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Factory for creating common event displayers
 */
public class BasicEventDisplayerFactory implements EventDisplayerFactory {

    /**
     * Keyed by event type and filled once per instance by the initializer below; only its key set
     * is read in this class.
     */
    private final Map<String, String> messages = new HashMap<>();

    private static final String MOTION_START = "MOTION_START";
    private static final String VIDEOLOSS_START = "VIDEOLOSS_START";
    private static final String INPUT_START = "INPUT_START";
    private static final String OUTPUT_START = "OUTPUT_START";
    private static final String LINE_DETECTION_START = "LINE_DETECTION_START";
    private static final String INTRUSION_DETECTION_START = "INTRUSION_DETECTION_START";
    private static final String TAMPER_START = "TAMPER_DETECTION_START";

    {
        messages.put(MOTION_START, "Motion");
        messages.put(VIDEOLOSS_START, "Videoloss");
        messages.put(INPUT_START, "Input");
        messages.put(OUTPUT_START, "Output");

        messages.put(LINE_DETECTION_START, "Line crossing");
        messages.put(INTRUSION_DETECTION_START, "Intrusion detection");
        messages.put(TAMPER_START, "Tamper detection");
    }

    @Override
    public Set<String> getEventTypes() {
        return messages.keySet();
    }

    @Override
    public EventDisplayer createEventDisplayer(String type) {
        // Each call builds a fresh displayer whatever type is passed, including a type not in the
        // key set.
        return new BasicEventDisplayer();
    }
}
