/*
 * Flattens a world tree of folders, servers, devices, panels and zones into flat lists by
 * depth-first walks. Each public call walks the tree again into a new list, so the result reflects
 * the tree at that moment. deviceOrPanelList keeps only devices and panels. allZonesList walks the
 * zone tree from the root zone. allModelsList records every node it meets, along with the parts
 * under devices and panels.
 */
package com.norteto.cms.device.impl;

import com.norteto.cms.device.api.ChangeEventSource;
import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.DeviceFolder;
import com.norteto.cms.device.api.DeviceOrPanel;
import com.norteto.cms.device.api.Input;
import com.norteto.cms.device.api.Output;
import com.norteto.cms.device.api.Panel;
import com.norteto.cms.device.api.Partition;
import com.norteto.cms.device.api.Sensor;
import com.norteto.cms.device.api.Server;
import com.norteto.cms.device.api.WorldFolder;
import com.norteto.cms.device.api.Zone;

import java.util.ArrayList;
import java.util.List;

public class WorldFlattener {
    /**
     * Root of every walk. deviceOrPanelList never adds the world folder itself, but it is the
     * first entry of allModelsList.
     */
    private final WorldFolder world;

    public WorldFlattener(WorldFolder world) {
        this.world = world;
    }

    public List<DeviceOrPanel> deviceOrPanelList() {
        List<DeviceOrPanel> devicesList = new ArrayList<DeviceOrPanel>();
        parseTree(world, devicesList);
        return devicesList;
    }

    public List<ChangeEventSource> allZonesList() {
        List<ChangeEventSource> zonesList = new ArrayList<ChangeEventSource>();
        parseZoneTree(world.getRootZone(), zonesList);
        return zonesList;
    }

    public List<ChangeEventSource> allModelsList() {
        List<ChangeEventSource> devicesList = new ArrayList<ChangeEventSource>();
        parseDeepTree(world, devicesList);
        return devicesList;
    }

    private void parseTree(DeviceFolder deviceFolder, List<DeviceOrPanel> deviceOrPanelList) {
        // Content is visited in folder order and subfolders are entered in place: folder [device
        // A, subfolder [panel B], device C] yields A, B, C. Content of any other type is skipped.
        for (Object component : deviceFolder.getContent()) {
            if (component instanceof Device)
                deviceOrPanelList.add((Device) component);
            else if (component instanceof Panel)
                deviceOrPanelList.add((Panel) component);
            else if (component instanceof Server) {
                // A server adds only its devices; the server itself is not listed.
                for (Device device : ((Server) component).getDevices())
                    deviceOrPanelList.add(device);
            } else if (component instanceof DeviceFolder)
                parseTree((DeviceFolder) component, deviceOrPanelList);
        }
    }

    private void parseZoneTree(Zone parentZone, List<ChangeEventSource> zoneList) {
        // Pre-order walk, so the root zone is always first and each zone comes before its
        // subzones; non-zone content is skipped.
        zoneList.add(parentZone);
        for (Object componentAsObject : parentZone.getContent()) {
            if (componentAsObject instanceof Zone) {
                parseZoneTree((Zone) componentAsObject, zoneList);
            }
        }
    }

    private void parseDeepTree(ChangeEventSource component, List<ChangeEventSource> modelList) {
        // Every visited node, including folders and servers, is added before its children.
        modelList.add(component);
        if (component instanceof Device) {
            Device device = (Device) component;
            // Channels, sensors and outputs are added as leaves and not walked further.
            for (Channel channel : device.getChannels())
                modelList.add(channel);
            for (Sensor sensor : device.getSensors())
                modelList.add(sensor);
            for (Output output : device.getOutputs())
                modelList.add(output);
        } else if (component instanceof Panel) {
            Panel panel = (Panel) component;
            // Panel parts come from map values, so their order follows each map's iteration order.
            for (Partition partition: panel.getPartitions().values())
                modelList.add(partition);
            for (Input input: panel.getInputs().values())
                modelList.add(input);
            for (Output output : panel.getOutputs().values())
                modelList.add(output);
        } else  if (component instanceof Server) {
            // Server devices are walked in turn, so each device is followed by its own channels,
            // sensors and outputs.
            for (Device device : ((Server) component).getDevices())
                parseDeepTree(device, modelList);
        } else if (component instanceof DeviceFolder) {
            // Content that is not a ChangeEventSource cannot be recorded and is skipped.
            for (Object componentAsObject : ((DeviceFolder) component).getContent())
                if (componentAsObject instanceof ChangeEventSource)
                    parseDeepTree((ChangeEventSource) componentAsObject, modelList);
        }
    }
}
