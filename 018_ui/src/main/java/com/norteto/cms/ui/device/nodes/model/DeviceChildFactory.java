/*
 * Builds the children of a device node as its channels, then its sensors, then its outputs, each
 * with its own node type. The factory listens weakly to the device and rebuilds all keys on any
 * change.
 */
package com.norteto.cms.ui.device.nodes.model;

import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.NotifierEventSource;
import com.norteto.cms.device.api.Output;
import com.norteto.cms.device.api.Sensor;

import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.nodes.ChildFactory;
import org.openide.nodes.Node;
import org.openide.util.WeakListeners;

final class DeviceChildFactory extends ChildFactory<NotifierEventSource> implements ChangeListener {
    
    private final Device device;

    DeviceChildFactory(Device device) {
        this.device = device;
        device.addChangeListener(WeakListeners.change(this, device));
    }

    @Override
    protected boolean createKeys(List<NotifierEventSource> toPopulate) {
        for (final Channel channel : device.getChannels()) {
            toPopulate.add(channel);
        }
        for (final Sensor sensor : device.getSensors()) {
           toPopulate.add(sensor);
        }
        for (final Output output : device.getOutputs()) {
           toPopulate.add(output);
        }
        // true tells the framework that the key list is complete in this one pass.
        return true;
    }

    @Override
    protected Node createNodeForKey(NotifierEventSource key) {
        if (key instanceof Channel) {
            return new ChannelNode((Channel) key);
        }

        if (key instanceof Sensor) {
            return new SensorNode((Sensor) key);
        }

        if (key instanceof Output) {
            return new OutputNode((Output) key);
        }

        // Keys come only from the three lists above, so any other type here means the device
        // returned something outside them.
        throw new ClassCastException("unexpected node key: " + key);
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // true refreshes immediately instead of scheduling the refresh.
        refresh(true);
    }
    
}
