package com.norteto.cms.device.spi;

import java.util.Map;

/**
 * Provides server or plugin binding
 *
 */
public interface ServerPlugin extends Plugin {

    /**
     * Each call builds a server provider from the given string settings map.
     */
    ServerProvider newServer(Map<String, String> settings);

    /**
     * This operation returns validation map
     */
    Map<String, String> getPluginValidation();

}
