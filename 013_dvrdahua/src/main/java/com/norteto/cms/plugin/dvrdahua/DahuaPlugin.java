/*
 * Entry point of the Dahua device plugin: gives its internal and localized names, creates a device
 * provider from a settings map and lists the setting keys with how each one is checked.
 */
package com.norteto.cms.plugin.dvrdahua;

import com.norteto.cms.device.spi.DevicePlugin2;
import com.norteto.cms.device.spi.DeviceProvider;

import java.util.HashMap;
import java.util.Map;

import org.openide.util.NbBundle;

public class DahuaPlugin implements DevicePlugin2 {

    static final String NAME = "dvrdahua";

    @Override
    public String getInternalName() {
        return NAME;
    }

    @Override
    public String getLocalizedName() {
        return NbBundle.getMessage(DahuaPlugin.class, "PluginName");
    }

    @Override
    public DeviceProvider newDevice(Map<String,String> settings) {
        return new DahuaDeviceProvider(settings);
    }

    @Override
    public Map<String, String> getPluginValidation() {
        // The keys are the same ones DahuaVSideHelper.getSettings builds, each mapped to the kind
        // of check it gets.
        Map<String, String> m = new HashMap<>(4);
        m.put("address", "address");
        m.put("webport", "port");
        m.put("port", "string");
        m.put("username", "string");
        m.put("password", "string");
        return m;
    }
}
