/*
 * Reports devices and panels as they are added to or removed from a world folder. It keeps a
 * snapshot of the world flattened into one list. On each change event from the world it flattens
 * the world again and compares the two lists by size. It then reports one added or removed item to
 * the registered listeners. The world is watched only while at least one listener is registered,
 * and the snapshot is cleared when watching stops.
 */
package com.norteto.cms.device.impl;

import com.google.common.collect.Lists;
import com.norteto.cms.device.api.DeviceOrPanel;
import com.norteto.cms.device.api.WorldFolder;
import com.norteto.cms.device.util.WorldUtils;

import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FlatWorldObserver implements ChangeListener{

    private final WorldFolder world;
    private final List<WorldUtils.FlatWorldListener> listeners = Lists.newArrayList();
    private final List<DeviceOrPanel> deviceOrPanelFlatList = Lists.newArrayList();
    
    public FlatWorldObserver(WorldFolder world) {
        this.world = world;
    }
    
    /**
     * The snapshot is taken before the first listener is added, so listeners are told only of
     * changes made after they register.
     */
    public void addFlatWorldListener(WorldUtils.FlatWorldListener l){
        if(listeners.isEmpty())
            startListen();
        listeners.add(l);
    }
    
    public void removeFlatWorldListener(WorldUtils.FlatWorldListener l){
        listeners.remove(l);
        if(listeners.isEmpty())
            stopListen();
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // When the sizes are equal, nothing is reported. When the sizes differ by more than one,
        // only one item is reported per event, and the snapshot moves by that one item.
        List<DeviceOrPanel> currentList = realFlatWorld(); 
        if(deviceOrPanelFlatList.size() > currentList.size())
            fireRemoved(findRemoved(currentList));
        else if(deviceOrPanelFlatList.size() < currentList.size())
            fireAdded(findAdded(currentList));   
    }
    
    private void startListen(){
        deviceOrPanelFlatList.clear();
        deviceOrPanelFlatList.addAll(realFlatWorld());
        world.addChangeListener(this);
    }
    
    private void stopListen(){
        deviceOrPanelFlatList.clear();
        world.removeChangeListener(this);
    }
    
    private void fireAdded(DeviceOrPanel added){
        if(added != null){
            // The snapshot is updated before listeners run, so getInnerDeviceList already shows
            // the change inside a callback.
            deviceOrPanelFlatList.add(added);
            for(WorldUtils.FlatWorldListener l : listeners)
                l.deviceOrPanelAdded(added);
        }
    }
    
    private void fireRemoved(DeviceOrPanel removed){
        if(removed != null){
            deviceOrPanelFlatList.remove(removed);
            for(WorldUtils.FlatWorldListener l : listeners)
                l.deviceOrPanelRemoved(removed);
        }
    }
    
    private List<DeviceOrPanel> realFlatWorld(){
        return new WorldFlattener(world).deviceOrPanelList();
    }
    
    private DeviceOrPanel findAdded(List<DeviceOrPanel> currentList){
        return findDifference(currentList, deviceOrPanelFlatList);
    }
    
    private DeviceOrPanel findRemoved(List<DeviceOrPanel> currentList){
        return findDifference(deviceOrPanelFlatList, currentList);
    }
    
    /**
     * Returns the first element of big that small does not contain, as judged by equals; for
     * example, big [a,b,c] and small [a,c] gives b. Returns null if there is no such element.
     */
    private DeviceOrPanel findDifference(List<DeviceOrPanel> big, List<DeviceOrPanel> small){
        for(DeviceOrPanel d : big){
            if(!small.contains(d))
                return d;
        }
        return null;
    }
    
    /**
     * Returns the live snapshot list itself, not a copy.
     */
    List<DeviceOrPanel> getInnerDeviceList(){
        return deviceOrPanelFlatList;
    }
}
