/*
 * Registers the device plugin under the internal name dahuaapi and creates a
 * DahuaApiDeviceProvider from each settings map. The display name comes from the bundle key
 * PluginName. getPluginValidation maps each setting key to the kind of value the host checks it
 * against: the address as an address, webport as a port, and the rest as strings.
 */
package com.norteto.cms.plugin.dahuaapi;

import com.norteto.cms.device.spi.DevicePlugin2;
import com.norteto.cms.device.spi.DeviceProvider;

import java.util.HashMap;
import java.util.Map;

import org.openide.util.NbBundle;

public class DahuaApiPlugin implements DevicePlugin2 {

    static final String NAME = "dahuaapi";

    @Override
    public DeviceProvider newDevice(Map<String, String> settings) {
        return new DahuaApiDeviceProvider(settings);
    }

    @Override
    public String getInternalName() {
        return NAME;
    }

    @Override
    public String getLocalizedName() {
        return NbBundle.getMessage(DahuaApiPlugin.class, "PluginName");
    }

    @Override
    public Map<String, String> getPluginValidation() {
        Map<String, String> validation = new HashMap<>(4);

        validation.put("address", "address");
        validation.put("webport", "port");
        validation.put("port", "string");
        validation.put("username", "string");
        validation.put("password", "string");

        return validation;
    }
}
