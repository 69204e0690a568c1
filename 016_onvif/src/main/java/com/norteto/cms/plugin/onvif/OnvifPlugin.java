/*
 * Registers the ONVIF device type: it supplies the internal name "onvif" and a localized name from
 * the resource bundle, creates one OnvifDeviceProvider for each settings map, and declares how
 * each connection setting is validated.
 */
package com.norteto.cms.plugin.onvif;

import com.norteto.cms.device.spi.DevicePlugin2;
import com.norteto.cms.device.spi.DeviceProvider;

import java.util.HashMap;
import java.util.Map;

import org.openide.util.NbBundle;

public class OnvifPlugin implements DevicePlugin2 {
    
    static final String NAME = "onvif";
    
    @Override
    public String getInternalName() {
        return NAME;
    }

    @Override
    public String getLocalizedName() {
        return NbBundle.getMessage(OnvifPlugin.class, "PluginName");
    }

    @Override
    public DeviceProvider newDevice(Map<String, String> connectionSettings) {
        return new OnvifDeviceProvider(connectionSettings);
    }

    @Override
    public Map<String, String> getPluginValidation() {
        // Each setting key is mapped to a validation kind; the rtspport keys are not listed here.
        Map<String, String> ret = new HashMap<>(4);
        ret.put("address", "address");
        ret.put("webport", "port");
        ret.put("username", "string");
        ret.put("password", "string");
        return ret;
    }

}
