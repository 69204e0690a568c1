/*
 * Maps an event source class to one of four kinds and, for each kind, finds the source object
 * inside a device or panel, either by list position or by id. CHANNEL and SENSOR cast to Device,
 * INPUT casts to Panel, and OUTPUT accepts either. fromSourceClass picks the first constant whose
 * class the given class can be assigned to.
 */
package com.norteto.cms.device.spi;

import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.DeviceOrPanel;
import com.norteto.cms.device.api.Input;
import com.norteto.cms.device.api.NotifierEventSource;
import com.norteto.cms.device.api.Output;
import com.norteto.cms.device.api.Panel;
import com.norteto.cms.device.api.Sensor;

import java.util.ArrayList;
import java.util.List;

/**
 * Kind of the source of an event inside a device or panel. A number is a list position (it may
 * throw IndexOutOfBoundsException), an id the source's id (null when absent).
 */
public enum SourceType {

    CHANNEL(Channel.class) {
        @Override
        public NotifierEventSource getSource(DeviceOrPanel dp, int number) {
            // The cast is unchecked, so passing a Panel to a CHANNEL lookup throws
            // ClassCastException.
            return ((Device) dp).getChannels().get(number);
        }

        @Override
        public NotifierEventSource getSource(DeviceOrPanel dp, String id) {
            return ((Device) dp).getChannel(id);
        }
    },
    SENSOR(Sensor.class) {
        @Override
        public NotifierEventSource getSource(DeviceOrPanel dp, int number) {
            return ((Device) dp).getSensors().get(number);
        }

        @Override
        public NotifierEventSource getSource(DeviceOrPanel dp, String id) {
            for (Sensor s : ((Device) dp).getSensors()) {
                // A linear search over the sensors. Each sensor's id must be non-null, and if ids
                // repeat the first match wins.
                if (s.getId().equals(id)) return s;
            }
            return null;
        }
    },
    INPUT(Input.class) {
        @Override
        public NotifierEventSource getSource(DeviceOrPanel dp, int number) {
            // A position here follows the iteration order of the inputs map, which is copied into
            // a new list on each call.
            return new ArrayList<>(((Panel) dp).getInputs().values()).get(number);
        }

        @Override
        public NotifierEventSource getSource(DeviceOrPanel dp, String id) {
            // A direct map lookup, so an unknown id yields null.
            return ((Panel) dp).getInputs().get(id);
        }
    },
    OUTPUT(Output.class) {
        @Override
        public NotifierEventSource getSource(DeviceOrPanel dp, int number) {
            return outputs(dp).get(number);
        }

        @Override
        public NotifierEventSource getSource(DeviceOrPanel dp, String id) {
            for (Output o : outputs(dp)) {
                if (o.getId().equals(id)) return o;
            }
            return null;
        }
    };

    /**
     * The model type this constant stands for, compared in fromSourceClass.
     */
    private final Class<? extends NotifierEventSource> sourceClass;

    SourceType(Class<? extends NotifierEventSource> sourceClass) {
        this.sourceClass = sourceClass;
    }

    public abstract NotifierEventSource getSource(DeviceOrPanel dp, int number);

    public abstract NotifierEventSource getSource(DeviceOrPanel dp, String id);

    public static SourceType fromSourceClass(Class<?> c) {
        // Constants are tried in declaration order. A class that fits no kind, such as String,
        // throws IllegalArgumentException carrying its name.
        for (SourceType t : values()) {
            if (t.sourceClass.isAssignableFrom(c)) return t;
        }
        throw new IllegalArgumentException(c.getName());
    }

    private static List<Output> outputs(DeviceOrPanel dp) {
        // Panels keep outputs in a map and devices keep them in a list. Both are copied into a
        // list so positions and id searches work the same way for either.
        return new ArrayList<>(dp instanceof Panel
                ? ((Panel) dp).getOutputs().values() : ((Device) dp).getOutputs());
    }
}
