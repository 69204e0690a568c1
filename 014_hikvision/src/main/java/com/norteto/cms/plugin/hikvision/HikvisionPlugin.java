/*
 * Plugin entry point under the internal name "hikvision". It builds a device provider from a
 * configuration map and takes its display name from the bundle key PluginName. It also declares
 * which configuration keys are checked and with what kind of check.
 */
package com.norteto.cms.plugin.hikvision;

import com.norteto.cms.device.spi.DevicePlugin2;
import com.norteto.cms.device.spi.DeviceProvider;

import java.util.HashMap;
import java.util.Map;

import org.openide.util.NbBundle;

public class HikvisionPlugin implements DevicePlugin2 {
    static final String NAME = "hikvision";

    @Override
    public DeviceProvider newDevice(Map<String, String> config) {
        return new HikvisionDeviceProvider(config);
    }

    @Override
    public String getInternalName() {
        return NAME;
    }

    @Override
    public String getLocalizedName() {
        return NbBundle.getMessage(HikvisionPlugin.class, "PluginName");
    }

    @Override
    public Map<String, String> getPluginValidation() {
        // Keys are configuration names and values are validation kinds; address and webport have
        // their own kinds, while the credentials are plain strings.
        Map<String, String> validation = new HashMap<>(4);
        validation.put("address", "address");
        validation.put("webport", "webport");
        validation.put("username", "string");
        validation.put("password", "string");
        return validation;
    }
}
