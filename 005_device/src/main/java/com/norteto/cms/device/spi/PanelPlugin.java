package com.norteto.cms.device.spi;

import java.util.Map;

/**
 * Provides panel bindings
 *
 */
public interface PanelPlugin extends Plugin {

    /**
     * Each call builds a panel provider from the given string settings map.
     */
    PanelProvider newPanel(Map<String, String> settings);

    /**
     * This operation returns validation map
     */
    Map<String, String> getPluginValidation();

}
