package com.norteto.cms.device.api;

import com.norteto.cms.device.impl.RelatedChannelSupport;
import com.norteto.cms.device.spi.Plugin;

import java.util.List;
import java.util.Objects;

import javax.swing.event.ChangeListener;

import org.openide.util.ChangeSupport;
import org.openide.util.NbBundle;

/**
 * Represents a sensor of a {@link Device}.  This class 
 * should not interact directly with the
 * underlying hardware, and its state may not 
 * reflect the state of the device.
 */
public final class Sensor implements NotifierEventSource, ChangeEventSource {

    private final ChangeSupport changeSupport;
    private final RelatedChannelSupport relatedChannelSupport;
    
    // should only be set once so can be final.
    private final Device device;
    private String localName;
    // this is the name stored on the device (not editable)
    private String remoteName;
    private boolean enabled;
    private String id;

    Sensor(Device parent){
        this.device = parent;
        this.changeSupport = new ChangeSupport(this);
        // The default is supplied through this subclass, so it follows the sensor's current
        // position and the device's current channel list.
        relatedChannelSupport = new RelatedChannelSupport() {

            @Override
            protected Channel defaultRelatedChannel() {
                return Sensor.this.getDefaultRelatedChannel();
            }
        };
        // New sensors start enabled.
        enabled = true;
    }

    /**
     * Return the device this sensor is attached to 
     * 
     * @return device that this sensor is attached to
     */
    @Override
    public Device getParent() {
        return device;
    }
    
    /**
     * Get the 0 based number that describes this sensor's
     * position in its parent device.
     *
     * @return index of this sensor
     */
    @Override
    public int getNumber(){
        // The number is not stored. It is looked up by position in the parent's list on every
        // call, so it changes if that list is reordered.
        return getParent().getSensors().indexOf(this);
    }

    /**
     * Get the id of the sensor.  If one hasn't been
     * set, then the number will be used instead.
     * 
     * @return the id of the sensor
     */
    @Override
    public String getId() {
        // default to numeric id
        if (this.id == null) return Integer.toString(this.getNumber());
        return this.id;
    }

    /**
     * Null restores the numeric default id. An empty id is rejected only when assertions are
     * enabled.
     */
    void setId(String id) {
        assert ((id == null) || (!id.isEmpty()));
        this.id = id;
    }

    /**
     * Get the sensor's related channel.  This may be
     * one of the device's channels or it may be <code>null</code>
     * if it isn't related to any channel.  If its related channel
     * hasn't been set by the user yet, then the default
     * one will be used instead.
     * 
     * @return related channel
     */
    @Override
    public Channel getRelatedChannel(){
        return relatedChannelSupport.getRelatedChannel();
    }

    /**
     * Set the channel related to this sensor.
     * This can be one of the device's channels
     * or <code>null</code>.
     * 
     * @param relatedChannel the channel that is related to this
     * sensor or <code>null</code>
     */
    @Override
    public void setRelatedChannel(Channel relatedChannel){
        relatedChannelSupport.setRelatedChannel(relatedChannel);
        changeSupport.fireChange(); // the world is saved on model changes
    }

    Channel getNonDefaultRelatedChannel() {
        return relatedChannelSupport.getNonDefaultRelatedChannel();
    }
    
    /**
     * Get the device's channel with the same index as this sensor.
     * Return <code>null</code> if no such channel exists.
     * @return default related channel or <code>null</code>
     */
    private Channel getDefaultRelatedChannel(){
        // The pairing is by index: sensor 2 on a device with two channels has no default channel
        // and gets null.
        List<Channel> channels = device.getChannels();
        int myNumber = getNumber();
        if (channels.size() > myNumber) {
            return channels.get(myNumber);
        }
        return null;
    }

    /**
     * Get the name that the user set for this sensor.
     *
     * @return name that the user set for this sensor.
     */
    public String getLocalName(){
        return localName;
    }

    /**
     * Set the name for this sensor.
     * <code>null</code> means that the user no longer
     * wants a local name.
     *
     * @param localName the user-set name to give to this
     * sensor, or <code>null</code> if sensor should have
     * no user-set name
     */
    public void setLocalName(String localName){
        // Sanitizing before the comparison means a value that sanitizes to the current name fires
        // no change.
        localName = Device.sanitize(localName);
        if (!Objects.equals(this.localName, localName)){
            this.localName = localName;
            changeSupport.fireChange();
        }
    }

    /**
     * Return the name that is currently configured on
     * the actual device for this sensor.
     *
     * @return name that device says to use for this sensor,
     * or <code>null</code> if device doesn't support names 
     * for its sensors.
     */
    public String getRemoteName(){
        return remoteName;
    }

    /**
     * Set the remote name of this sensor to the
     * specified string.
     * <p>
     * For internal use only.
     *
     * @param remoteName the value of the remote name
     */
    void setRemoteName(String remoteName){
        // Same rule as the local name: compare after sanitizing and fire only on a real change.
        remoteName = Device.sanitize(remoteName);
        if (!Objects.equals(this.remoteName, remoteName)){
            this.remoteName = remoteName;
            changeSupport.fireChange();
        }
    }

    /**
     * Get the name for this sensor that is intended to be
     * seen by the user.  First priority is given to user-set
     * name, then the remote name (if any), then a name
     * that is generated based on this sensor's index.
     *
     * @return a name that the user would like to see
     * for this sensor.
     */
    @Override
    public String getName(){
        // A local name always wins, even when a remote name is set.
        if (getLocalName() != null){
            return getLocalName();
        }

        if (getRemoteName() != null){
            return getRemoteName();
        }

        // The generated name is 1-based, so sensor number 0 is passed as 1.
        return NbBundle.getMessage(Plugin.class, "LBL_DefaultSensorName", getNumber() + 1);
    }

    @Override
    public String toString(){
        return getName();
    }

    /**
     * Check whether this sensor is enabled.
     *
     * @return <code>true</code> if this sensor is enabled,
     * <code>false</code> otherwise.
     */
    public boolean isEnabled(){
        return enabled;
    }

    void setEnabled(boolean enabled) {
        // Listeners are notified only when the flag actually changes.
        if (this.enabled != enabled){
            this.enabled = enabled;
            changeSupport.fireChange();
        }
    }

    /**
     * Listen to changes in this sensor.
     *
     * @param listener listener that should be notified of changes
     */
    @Override
    public void addChangeListener(ChangeListener listener){
        changeSupport.addChangeListener(listener);
    }

    /**
     * Stop listening to changes in this sensor.
     *
     * @param listener listener that shouldn't be notified of changes.
     */    
    @Override
    public void removeChangeListener(ChangeListener listener){
        changeSupport.removeChangeListener(listener);
    }
    
    /**
     * Fire a change for listeners of this sensor.
     */
    public void fireChange(){
        // This notifies listeners without any change of state, so they re-read whatever they show.
        changeSupport.fireChange();
    }
}
