/*
 * A Plugin that builds a DeviceProvider from a map of string settings.
 */
package com.norteto.cms.device.spi;

import java.util.Map;

public interface DevicePlugin extends Plugin {
    DeviceProvider newDevice(Map<String,String> settings);
}
