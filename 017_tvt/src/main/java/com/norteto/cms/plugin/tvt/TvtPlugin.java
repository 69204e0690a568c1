/*
 * Plugin entry point that builds a TVT device provider from a settings map and supplies its
 * internal name, localized name and the validation type expected for each setting.
 */
package com.norteto.cms.plugin.tvt;

import com.norteto.cms.device.spi.DevicePlugin2;
import com.norteto.cms.device.spi.DeviceProvider;

import java.util.HashMap;
import java.util.Map;

import org.openide.util.NbBundle;

public class TvtPlugin implements DevicePlugin2 {

    /*package*/ static final String NAME = "tvt";


    @Override
    public DeviceProvider newDevice(Map<String, String> settings) {
        return new TvtDeviceProvider(settings);
    }

    @Override
    public String getInternalName() {
        return NAME;
    }

    @Override
    @NbBundle.Messages("PluginName=TVT")
    public String getLocalizedName() {
        return NbBundle.getMessage(TvtPlugin.class, "PluginName");
    }

    @Override
    public Map<String, String> getPluginValidation() {
        // Maps each setting key to the name of a validation kind: the address and port get their
        // own checks, and the credentials are plain strings.
        Map<String, String> valMap = new HashMap<String, String>(4);

        valMap.put("address", "address");
        valMap.put("port", "port");
        valMap.put("username", "string");
        valMap.put("password", "string");

        return valMap;
    }

}
