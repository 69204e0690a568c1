package com.norteto.cms.device.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The ordered outputs of a device or panel, keyed by id.
 */
final class OutputSupport {

    private final DeviceOrPanel parent;
    private volatile Map<String, Output> outputs = Collections.emptyMap();

    OutputSupport(DeviceOrPanel parent) {
        this.parent = parent;
    }

    Map<String, Output> getOutputs() {
        return outputs;
    }

    Output getOutput(String id) {
        return outputs.get(id);
    }

    /** Keeps the outputs whose id stays and creates the new ones, in the order of ids. */
    void changeOutputs(List<String> ids) {
        synchronized (this) {
            if (ids.equals(new ArrayList<>(outputs.keySet()))) return;
            Map<String, Output> newOutputs = new LinkedHashMap<>();
            for (String id : ids) {
                Output o = outputs.get(id);
                newOutputs.put(id, o != null ? o : new Output(parent, id));
            }
            outputs = Collections.unmodifiableMap(newOutputs);
        }
        parent.fireChange();
    }
}
