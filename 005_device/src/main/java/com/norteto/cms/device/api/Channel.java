package com.norteto.cms.device.api;

import com.google.common.collect.Lists;
import com.norteto.cms.device.impl.RelatedChannelSupport;
import com.norteto.cms.device.impl.VideoStreamFactory;
import com.norteto.cms.device.impl.VideoStreamFactoryProvider;
import com.norteto.cms.device.impl.VideoStreamOptimizer;
import com.norteto.cms.device.spi.AudioStreamProvider;
import com.norteto.cms.device.spi.DomeAdvancedCookie;
import com.norteto.cms.device.spi.DomeCookie;
import com.norteto.cms.device.spi.LiveAudioCookie;
import com.norteto.cms.device.spi.PlaybackVideoCookie;
import com.norteto.cms.device.spi.Plugin;
import com.norteto.cms.license.api.License;
import com.norteto.cms.license.api.Token;
import com.norteto.cms.license.api.TokenType;

import java.util.Objects;

import javax.swing.event.ChangeListener;

import org.openide.util.ChangeSupport;
import org.openide.util.NbBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>Channel</code> class represents a media source relative to a device.
 * Channels belong to a device and can be retrieved from it by calling
 * {@link Device#getChannels()}, and can be used to access live video, manage 
 * storage, access PTZ features and so on.
 */
public final class Channel implements NotifierEventSource, ChangeEventSource {

    private static final Logger log = LoggerFactory.getLogger(Channel.class);

    private final ChangeSupport changeSupport;
    private final RelatedChannelSupport relatedChannelSupport;
    private final Device device;
    private final Token licenseToken;
    
    /**
     * Created on the first live stream request, then shared by every later VideoStream of this
     * channel.
     */
    private VideoStreamFactory videoStreamFactory;
    private boolean PTZ;
    private String localName;
    private String remoteName;
    private boolean enabled;
    private boolean broken;
    
    private DomeControl domeControl;
    private DomeAdvancedControl domeAdvancedControl;
    
    Channel(Device device) {
        this.device = device;
        changeSupport = new ChangeSupport(this);
        relatedChannelSupport = new RelatedChannelSupport() {
            @Override
            protected Channel defaultRelatedChannel() {
                return getDefaultRelatedChannel();
            }
        };
        // Channels start enabled, but isEnabled also requires a license token.
        enabled = true;

        
        // Each channel holds one CHANNEL token for its lifetime; without one it stays disabled,
        // and dispose gives it back.
        if (License.tokens().hasToken(TokenType.CHANNEL)) {
            licenseToken = License.tokens().borrowToken(TokenType.CHANNEL);
        } else {
            licenseToken = null;
        }
        
        // The identity string is logged because toString goes through getName and the device's
        // channel list.
        log.trace("Channel created {}", super.toString());
    }
    
    void dispose() {
        // Only a token actually borrowed in the constructor is returned.
        if (licenseToken != null) License.tokens().returnToken(licenseToken);
        log.trace("Channel disposed {}", super.toString());
    }
    
    /**
     * Returns a new <code>VideoStream</code> for the live video of this
     * channel; the broken flag of the channel is reset.
     * <p>
     * Before being able to be actually visualized, you must start it using the 
     * {@link VideoStream#start()} method.
     * <p>
     * If you don't want to display the video, you can subscribe for video
     * events by adding a {@link VideoStreamListener} using the 
     * {@link VideoStream#addVideoStreamListener(com.norteto.cms.device.api.VideoStreamListener)}
     * method.
     * 
     * @return the <code>VideoStream</code>, can never be <code>null</code>.
     */
    public VideoStream getLiveVideoStream() {
        setBroken(false);
        if (videoStreamFactory == null) {
            // The live factory is wrapped once in a VideoStream and an optimizer; each call
            // returns a new VideoStream over that shared optimizer.
            VideoStream factory = new VideoStream(VideoStreamFactoryProvider.
                    getLiveFactory(this));

            videoStreamFactory = new VideoStreamOptimizer(factory);
        }
        return new VideoStream(videoStreamFactory);
    }
    
    public AudioStream getLiveAudioStream() {
        LiveAudioCookie cookie = device.getLookup().lookup(LiveAudioCookie.class);
        // Null when the device has no live audio support or is not connected; callers must handle
        // null.
        if (cookie == null || !device.isConnected()) return null;
        AudioStreamProvider provider = cookie.getAudioStreamProvider(getNumber());
        if (provider == null) {
            return null;
        } else {
            return new AudioStream(provider, this);
        }
    }
    
    /**
     * Checks if the channel supports PTZ control.
     * 
     * @return <code>true</code> if PTZ is supported.
     */
    public boolean isPTZ() {
        return PTZ;
    }

    void setPTZ(boolean PTZ) {
        // Listeners are notified only on an actual change of the flag.
        if (this.PTZ != PTZ) {
            this.PTZ = PTZ;
            changeSupport.fireChange();
        }
    }
    
    public boolean isAdvancedPTZ() {
        // Requires both the PTZ flag and a DomeAdvancedCookie on the device.
        return isPTZ() && device.getLookup().lookup(DomeAdvancedCookie.class) != null;
    }
    
    /**
     * Null unless PTZ; the control is built once and cached, and the cache survives PTZ being
     * turned off and back on.
     */
    public DomeControl getDomeControl() {
        if (isPTZ()) {
            if (domeControl == null) {
                DomeCookie cookie = device.getLookup().lookup(DomeCookie.class);
                domeControl = new DomeControl(cookie.getDomeControlProvider(getNumber()));
            }
            return domeControl;
        } else {
            return null;
        }
    }
    
    /**
     * Null unless advanced PTZ; built once and then cached like getDomeControl.
     */
    public DomeAdvancedControl getDomeAdvancedControl() {
        if (isAdvancedPTZ()) {
            if (domeAdvancedControl == null) {
                DomeAdvancedCookie cookie = device.getLookup().lookup(DomeAdvancedCookie.class);
                domeAdvancedControl = new DomeAdvancedControl(cookie.getDomeControlProvider(getNumber()));
            }
            return domeAdvancedControl;
        } else {
            return null;
        }
    }
    
    /**
     * Returns a <code>StorageChannel</code> that can be used to access 
     * operations related to storage, like playing, searching for instances, and
     * so on.
     * 
     * @return a valid playback <code>StorageChannel</code> instance or
     * <code>null</code> if video playback is not supported by the device
     * associated with this channel.
     */
    public StorageChannel getStorageChannel() {
        // A new StorageChannel is built on every call; nothing is cached here.
        StorageChannel storageChannel;
        PlaybackVideoCookie cookie = device.getLookup().lookup(PlaybackVideoCookie.class);
        
        if (cookie != null) {
            storageChannel = new StorageChannel(this);
        } else {
            storageChannel = null;
        }
        
        return storageChannel;
    }
    
    /**
     * Returns a new <code>StorageSession</code> that can be used to perform
     * storage operations: search, download and replay.
     * 
     * @return a <code>StorageSession</code> instance for this channel.
     */
    public StorageSession getStorageSession() {
        // Delegates to the device with a one-element list holding only this channel.
        return getParent().getStorageSession(Lists.newArrayList(this));
    }

    /**
     * Returns the device associated with the channel.
     * 
     * @return the parent device.
     */
    @Override
    public Device getParent() {
        return device;
    }
    
    /**
     * Returns the identifier of this channel, as assigned by the parent device.
     * 
     * @return the id string.
     */
    @Override
    public String getId() {
        // The id is kept by the device, so it is looked up on every call.
        return device.getChannelId(this);
    }

    /**
     * Changes the id associated to this channel.
     */
    @Deprecated
    void setId(String newId) {
        // The current id is passed so the device can tell which channel to change.
        device.changeChannelId(getId(), newId);
    }

    /**
     * Returns the number associated to the channel that defines its position
     * inside the device.
     * 
     * @return the number and the position inside the device.
     */
    @Override
    public int getNumber() {
        // Zero-based position in the device's channel list; -1 when the channel is not in that
        // list.
        return getParent().getChannels().indexOf(this);
    }

    // related channel
    
    /**
     * Returns the {@code Channel} instance whose video can be associated to
     * the same source as this channel. For example channels from panels are 
     * related to channels from direct devices attached to them.
     * <p>
     * A channel is always related to itself by default, except when related
     * to another channel.
     */
    @Override
    public Channel getRelatedChannel() {
        return relatedChannelSupport.getRelatedChannel();
    }
    
    @Override
    public void setRelatedChannel(Channel relatedChannel) {
        relatedChannelSupport.setRelatedChannel(relatedChannel);
        changeSupport.fireChange(); // the world is saved on model changes
    }

    /**
     * Returns the non-default related channel.
     */
    Channel getNonDefaultRelatedChannel() {
        return relatedChannelSupport.getNonDefaultRelatedChannel();
    }

    /**
     * Fallback used by RelatedChannelSupport while no other channel is related.
     */
    private Channel getDefaultRelatedChannel() {
        return this;
    }

    /**
     * Returns the name explicitly set by the program or {@code null} 
     * if not set.
     * 
     * @return the name set programmatically; it's {@code null} if not set.
     */
    public String getLocalName() {
        return localName;
    }

    /**
     * Sets the name to identify the channel.
     * <p>
     * In order to reset the name to its default value {@code null} should
     * be used.
     *
     * 
     * @param localName new name; it can be set {@code null} to reset the name
     * to the default value.
     */
    public void setLocalName(String localName) {
        // The value is sanitized before comparing, so a name that sanitizes to the current one
        // fires no change.
        String sanitized = Device.sanitize(localName);
        if (!Objects.equals(this.localName, sanitized)) {
            this.localName = sanitized;
            changeSupport.fireChange();
        }
    }
    
    /**
     * Returns the name received from device or {@code null} if not set.
     * 
     * 
     * @return the name received during connection or {@code null} 
     * if not set.
     */
    public String getRemoteName() {
        return remoteName;
    }

    void setRemoteName(String remoteName) {
        // Same sanitize-then-compare rule as setLocalName.
        String sanitized = Device.sanitize(remoteName);
        if (!Objects.equals(this.remoteName, sanitized)) {
            this.remoteName = sanitized;
            changeSupport.fireChange();
        }
    }
    
    /**
     * Returns a name to identify the channel.
     * <p>
     * The name is determined from sources in the following order:
     * <ol>
     *      <li>local name, if set via {@link #setLocalName(java.lang.String)};
     *      <li>remote name, if available;
     *      <li>automatic name assigned, the name uses the channel number.
     * </ol>
     * 
     * @return the name to identify this channel.
     * @see Device#getName() 
     */
    @Override
    public String getName() {
        if (getLocalName() != null) return getLocalName();
        if (getRemoteName() != null) return getRemoteName();
        // The default name is one-based: channel number 0 is shown with 1, channel 4 with 5.
        return NbBundle.getMessage(Plugin.class, "LBL_DefaultChannelName", getNumber() + 1);
    }

    @Override
    public String toString() {
        return getName();
    }
    
    // enabled
    
    /**
     * Checks if the channel is "enabled" ready for use.
     * A channel is considered enabled if it has 
     * not been disabled programmatically and if there's an available 
     * valid license token.
     * 
     * @return {@code true} if the channel is enabled.
     */
    public boolean isEnabled() {
        // With no license token obtained at construction the channel is disabled whatever the flag
        // says.
        return enabled && licenseToken != null;
    }

    void setEnabled(boolean value) {
        if (enabled != value) {
            this.enabled = value;
            changeSupport.fireChange();
        }
    }

    // broken 
    
    /**
     * Checks if the channel is "broken", that is camera is failed if so maintenance is required.
     * 
     * @return {@code true} if the channel is broken.
     * @see #setBroken(boolean) 
     */
    public boolean isBroken() {
        return broken;
    }

    /**
     * Changes the value of {@code broken} property.
     * <p>
     * This method should be called manually by user after detecting visually 
     * that the camera is not sending video at all, and reset when video 
     * come-backs again.<br>
     * The only automatic place where the broken flag is modified 
     * is when client try to show the live channel; in that case {@code false} 
     * is assigned to {@code broken}.
     * 
     * @param broken the new value; {@code true} means that the video is not
     * being received, {@code false} otherwise.
     * @see #isBroken() 
     */
    public void setBroken(boolean broken) {
        if (this.broken != broken) {
            // Only actual changes are logged and announced to listeners.
            log.info("Channel {} ({}) of device {} ({}) set {}", new Object[]{
                this, getId(), device, device.getId(), broken ? "broken" : "not broken"});
            this.broken = broken;
            changeSupport.fireChange();
        }
    }

    /**
     * Checks if the channel is "working"; that is it is enabled (
     * using {@link  #isEnabled() } method) and not broken (using
     * {@link #isBroken()} method).
     *
     * @return <code>true</code> if working
     */
    public boolean isWorking() {
        return isEnabled() && !isBroken();
    }

    /**
     * Adds listeners to be notified when the properties of this channel change.
     * 
     * @param listener the listener to add.
     */
    @Override
    public void addChangeListener(ChangeListener listener) {
        changeSupport.addChangeListener(listener);
    }

    /**
     * Removes listeners to be notified when the properties of this channel 
     * change.
     * 
     * @param listener the listener to remove.
     */
    @Override
    public void removeChangeListener(ChangeListener listener) {
        changeSupport.removeChangeListener(listener);
    }

    /**
     * Lets other code notify listeners without changing any property.
     */
    public void fireChange() {
        changeSupport.fireChange();
    }

}
