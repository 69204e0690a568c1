// Stands in for the plugin of a video server brand (a recorder or VMS publishing its cameras): no
// server protocol exists in the code, so this plugin's servers are StandInServer (type
// "standinserver").
package com.norteto.stubs.panel;

import com.norteto.cms.device.spi.ServerPlugin;
import com.norteto.cms.device.spi.ServerProvider;

import java.util.Map;

public final class StandInServerPlugin implements ServerPlugin {

    static final String NAME = "standinserver";

    @Override
    public String getInternalName() {
        return NAME;
    }

    @Override
    public String getLocalizedName() {
        return "Stand-in video server";
    }

    @Override
    public ServerProvider newServer(Map<String, String> settings) {
        return new StandInServer(settings);
    }

    @Override
    public Map<String, String> getPluginValidation() {
        return Map.of("address", "address", "port", "port", "username", "string", "password", "string");
    }
}
