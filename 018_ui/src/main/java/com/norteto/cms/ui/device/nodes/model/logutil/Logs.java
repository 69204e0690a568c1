/*
 * Static helper that calls refreshSubject on the default GUI activity logger for each channel of
 * one device, then each sensor, then each output.
 */
package com.norteto.cms.ui.device.nodes.model.logutil;

import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.Output;
import com.norteto.cms.device.api.Sensor;

import java.util.List;

public class Logs {

    private Logs() {
    }

    public static void updateChannelsAndSensors(final Device device) {
        // The cast through the raw List lets the device's list be read with this element type
        // without a compile error. Each element is only checked when the loop assigns it to the
        // variable.
        final List<Channel> channels = (List<Channel>) (List) device.getChannels();
        for (final Channel channel : channels) {
            ActivityLoggers.getDefaultGuiLogger().refreshSubject(channel);
        }
        final List<Sensor> sensors = (List<Sensor>) (List) device.getSensors();
        for (final Sensor sensor : sensors) {
            ActivityLoggers.getDefaultGuiLogger().refreshSubject(sensor);
        }
        final List<Output> outputs = (List<Output>) (List) device.getOutputs();
        for (final Output output : outputs) {
            ActivityLoggers.getDefaultGuiLogger().refreshSubject(output);
        }
    }
}
