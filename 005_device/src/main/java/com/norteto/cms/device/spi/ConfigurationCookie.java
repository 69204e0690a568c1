/*
 * Gives the list of configuration table providers a component offers.
 */
package com.norteto.cms.device.spi;

import java.util.List;

public interface ConfigurationCookie {
    List<ConfigurationTableProvider> getConfigurationTableProviders();
}
