// Stands in for the plugin of an alarm panel brand: no panel protocol exists in the code, so this
// plugin's panels are StandInPanel, kept inside the program (type "standinpanel").
package com.norteto.stubs.panel;

import com.norteto.cms.device.spi.PanelPlugin;
import com.norteto.cms.device.spi.PanelProvider;

import java.util.Map;

public final class StandInPanelPlugin implements PanelPlugin {

    static final String NAME = "standinpanel";

    @Override
    public String getInternalName() {
        return NAME;
    }

    @Override
    public String getLocalizedName() {
        return "Stand-in alarm panel";
    }

    @Override
    public PanelProvider newPanel(Map<String, String> settings) {
        return new StandInPanel(settings);
    }

    @Override
    public Map<String, String> getPluginValidation() {
        return Map.of("address", "address", "port", "port", "pin", "string", "uid", "string");
    }
}
