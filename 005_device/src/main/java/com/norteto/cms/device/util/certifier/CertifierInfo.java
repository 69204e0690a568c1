/*
 * Holds the identifying details of a device (make, model, client version, firmware, plugin id,
 * device id, server id) as Optionals and turns them into a URL-encoded query string. The
 * one-argument constructor leaves every field except the device id empty, so callers fill them
 * through the setters. Getters call Optional.get, so reading an unset field throws
 * NoSuchElementException; the two completeness checks tell when getEncodedParams can run.
 */
package com.norteto.cms.device.util.certifier;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Optional;

public class CertifierInfo {

    /**
     * Stands in for a missing server id in getServerId, and so in the id string.
     */
    public static final String NOT_AVAILABLE = "NotAvailable";
    public static final String FIELDS_SEPARATOR = "|";
    
    private Optional<String> make;
    private Optional<String> model;
    private Optional<String> clientversion;
    private Optional<String> firmware;
    private Optional<String> plugin_id;
    private Optional<String> serverId;
    private final Optional<String> deviceId;
    
    public CertifierInfo(String deviceId) {
        // Optional.of throws NullPointerException on null, so a device id is required; it is final
        // and has no setter.
        this.deviceId = Optional.of(deviceId);
        make = Optional.empty();
        model = Optional.empty();
        clientversion = Optional.empty();
        firmware = Optional.empty();
        plugin_id = Optional.empty();
        serverId = Optional.empty();
    }
    
    public CertifierInfo(String make, String model, String clientversion, String firmware, String plugin_id, String deviceId, String serverId) {
        this.make = Optional.of(make);
        this.model = Optional.of(model);
        this.clientversion = Optional.of(clientversion);
        this.firmware = Optional.of(firmware);
        this.plugin_id = Optional.of(plugin_id);
        this.deviceId = Optional.of(deviceId);
        // Unlike every other field, serverId may be null here and in setServerId.
        this.serverId = Optional.ofNullable(serverId);
    }

    public String getMake() {
        return make.get();
    }

    public void setMake(String make) {
        this.make = Optional.of(make);
    }

    public String getModel() {
        return model.get();
    }

    public void setModel(String model) {
        this.model = Optional.of(model);
    }

    public String getVsideclientversion() {
        return clientversion.get();
    }

    public void setVsideclientversion(String clientversion) {
        this.clientversion = Optional.of(clientversion);
    }

    public String getFirmware() {
        return firmware.get();
    }

    public void setFirmware(String firmware) {
        this.firmware = Optional.of(firmware);
    }

    public String getPlugin_id() {
        return plugin_id.get();
    }
    

    public void setPlugin_id(String plugin_id) {
        this.plugin_id = Optional.of(plugin_id);
    }
    
    public String getDeviceId() {
        return deviceId.get();
    }
    
    public String getServerId() {
        return serverId.isPresent() ? serverId.get() : NOT_AVAILABLE;
    }
    
    /**
     * Example: device id "d1" with no server id gives "d1|NotAvailable".
     */
    public String getId_string() {
        return getDeviceId() + FIELDS_SEPARATOR + getServerId();
    }
     
    public void setServerId(String serverId) {
        this.serverId = Optional.ofNullable(serverId);
    }
    
    public boolean isEachDeviceInfoCompleted() {
        return make.isPresent() && model.isPresent() && firmware.isPresent();
    }
    
    /**
     * getEncodedParams needs this check and isEachDeviceInfoCompleted to both be true, or it
     * throws.
     */
    public boolean isEachVSideClientInfoCompleted() {
        return clientversion.isPresent() && plugin_id.isPresent();
    }
    
    public String getEncodedParams() {
        // Only the values are encoded: a space becomes "+" and the "|" in id_string becomes "%7C".
        return "make=" + encode(getMake()) + "&model=" + encode(getModel())+ "&vsideclientversion=" + encode(getVsideclientversion()) + "&firmware=" + encode(getFirmware()) + "&plugin_id=" + encode(getPlugin_id()) + "&id_string=" + encode(getId_string());
    }

    private static String encode(String value) {
        try {
            // The JVM must support UTF-8, so the catch only wraps the checked exception.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
