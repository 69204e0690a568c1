/*
 * Helpers that query the UI world model for event sources, devices and channels, filter them with
 * Guava predicates and return immutable snapshot lists. A channel counts as available when it is
 * enabled, and a device counts only if it has at least one such channel, so devicesWithChannels
 * runs one channel query per device.
 */
package com.norteto.cms.ui.event.association;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.NotifierEventSource;
import com.norteto.cms.device.api.Panel;
import com.norteto.cms.device.api.Partition;
import com.norteto.cms.device.util.WorldUtils;

import java.util.List;

class EventSourceUtils {

    private EventSourceUtils() {

    }

    /**
     * The snapshot copy means later world changes do not alter table rows until the model's update
     * runs.
     */
    public static List<NotifierEventSource> availableEventSources() {
        return ImmutableList.copyOf(Iterables.filter(
                WorldUtils.getModelsFromUIWorld(NotifierEventSource.class), new ExcludeSomeModels()
        ));
    }

    public static List<Device> devicesWithChannels() {
        return ImmutableList.copyOf(Iterables.filter(
                WorldUtils.getModelsFromUIWorld(Device.class), new HasAvailableChannels()
        ));
    }

    /**
     * The result can be empty, for example when all of the device's channels are disabled.
     */
    public static List<Channel> availableChannelsOfDevice(Device device) {
        return ImmutableList.copyOf(Iterables.filter(
                WorldUtils.getModelsFromUIWorld(device, Channel.class), new IsEnabled()
        ));
    }

    private static class IsEnabled implements Predicate<Channel> {

        @Override
        public boolean apply(Channel input) {
            return input.isEnabled();
        }

    }

    private static class HasAvailableChannels implements Predicate<Device> {

        @Override
        public boolean apply(Device input) {
            // Builds the whole channel list just to test whether it is empty.
            return availableChannelsOfDevice(input).size() > 0;
        }

    }

    private static class ExcludeSomeModels implements Predicate<NotifierEventSource> {

        @Override
        public boolean apply(NotifierEventSource input) {
            // Panels, partitions and devices are event sources too, but only other kinds become
            // table rows.
            return !(input instanceof Panel || input instanceof Partition || input instanceof Device);
        }

    }

}
