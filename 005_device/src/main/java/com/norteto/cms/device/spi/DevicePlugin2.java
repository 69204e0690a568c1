package com.norteto.cms.device.spi;

import java.util.Map;

/**
 * Adds per-parameter validation on top of DevicePlugin; newDevice is unchanged.
 */
public interface DevicePlugin2 extends DevicePlugin {
    /**
     * Obtain a validation for each configuration parameter.
     * @return map of validation for each plugin configuration parameters.
     */
    Map<String,String> getPluginValidation();
}
