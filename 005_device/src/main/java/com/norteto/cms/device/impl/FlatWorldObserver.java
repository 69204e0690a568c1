/*
 * Keeps a snapshot of a world folder's flattened device-or-panel list and turns the folder's
 * change events into single added or removed notifications for registered FlatWorldlListener
 * objects. It subscribes to the folder only while at least one listener is registered: the first
 * add takes the snapshot and attaches, and the last remove clears the snapshot and detaches. On
 * each change a fresh list from WorldFlattener is compared with the snapshot, and one differing
 * element is applied to the snapshot and reported.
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
    private final List<WorldUtils.FlatWorldlListener> ll = Lists.newArrayList();
    private final List<DeviceOrPanel> deviceORPanetFlatList = Lists.newArrayList();
    
    public FlatWorldObserver(WorldFolder world) {
        this.world = world;
    }
    
    public void addFlatWorldListener(WorldUtils.FlatWorldlListener l){
        // The snapshot is taken before the first listener is stored, so any change event that
        // follows is measured against the state at subscription time.
        if(ll.isEmpty())
            startListen();
        ll.add(l);
    }
    
    public void removeFlatWorldListener(WorldUtils.FlatWorldlListener l){
        ll.remove(l);
        if(ll.isEmpty())
            stopListen();
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        List<DeviceOrPanel> lstReal = realFlatWorld(); 
        // Only the sizes decide the case, and equal sizes fire nothing; otherwise the first
        // element missing from the other list is reported, e.g. snapshot [A, B] and real list [A,
        // B, C] fires added C.
        if(deviceORPanetFlatList.size() > lstReal.size())
            fireRemoved(findRemoved(lstReal));
        else if(deviceORPanetFlatList.size() < lstReal.size())
            fireAdded(findAdded(lstReal));   
    }
    
    private void startListen(){
        deviceORPanetFlatList.clear();
        deviceORPanetFlatList.addAll(realFlatWorld());
        world.addChangeListener(this);
    }
    
    private void stopListen(){
        deviceORPanetFlatList.clear();
        world.removeChangeListener(this);
    }
    
    private void fireAdded(DeviceOrPanel added){
        if(added != null){
            // The snapshot is updated before listeners are told, so a listener reading
            // getInnerDeviceList already sees the new element.
            deviceORPanetFlatList.add(added);
            for(WorldUtils.FlatWorldlListener l : ll)
                l.deviceOrPanelAdded(added);
        }
    }
    
    private void fireRemoved(DeviceOrPanel removed){
        if(removed != null){
            deviceORPanetFlatList.remove(removed);
            for(WorldUtils.FlatWorldlListener l : ll)
                l.deviceOrPanelRemoved(removed);
        }
    }
    
    private List<DeviceOrPanel> realFlatWorld(){
        return new WorldFlattener(world).deviceOrPanelList();
    }
    
    private DeviceOrPanel findAdded(List<DeviceOrPanel> lstReal){
        return findDifference(lstReal, deviceORPanetFlatList);
    }
    
    private DeviceOrPanel findRemoved(List<DeviceOrPanel> lstReal){
        return findDifference(deviceORPanetFlatList, lstReal);
    }
    
    /**
     * Uses List.contains, so matching relies on the elements' equals; returns null when every
     * element of big is found in small, which makes fireAdded and fireRemoved do nothing.
     */
    private DeviceOrPanel findDifference(List<DeviceOrPanel> big, List<DeviceOrPanel> small){
        for(DeviceOrPanel d : big){
            if(!small.contains(d))
                return d;
        }
        return null;
    }
    
    /**
     * Returns the snapshot list itself, not a copy.
     */
    List<DeviceOrPanel> getInnerDeviceList(){
        return deviceORPanetFlatList;
    }
}
