/*
 * Registers the MJPEG device type under the internal name "mjpeg", which the provider and helper
 * also write as "type". newDevice wraps a settings map in an MjpegDeviceProvider, and
 * getPluginValidation describes the keys it reads.
 */
package com.norteto.cms.plugin.mjpeg;

import com.norteto.cms.device.spi.DevicePlugin2;
import com.norteto.cms.device.spi.DeviceProvider;

import java.util.HashMap;
import java.util.Map;

import org.openide.util.NbBundle;

public class MjpegPlugin implements DevicePlugin2{
    static final String NAME = "mjpeg";

    @Override
    public String getInternalName() {
        return NAME;
    }

    @Override
    public String getLocalizedName() {
        return NbBundle.getMessage(MjpegPlugin.class, "PluginName");
    }

    @Override
    public DeviceProvider newDevice(Map<String, String> settings) {
        return new MjpegDeviceProvider(settings);
    }

    @Override
    public Map<String, String> getPluginValidation() {
        Map<String, String> validation = new HashMap<>(3);
        // Each entry maps a settings key to the kind of value expected: "url" is checked as a URL
        // and both credentials as plain strings.
        validation.put("url", "url");
        validation.put("username", "string");
        validation.put("password", "string");
        return validation;
    }
}
