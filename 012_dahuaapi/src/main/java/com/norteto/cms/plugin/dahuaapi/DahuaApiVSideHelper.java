/*
 * Turns discovered connection details into this plugin's settings map and names the connection key
 * groups to watch, with proto and type both equal to dahuaapi.
 */
package com.norteto.cms.plugin.dahuaapi;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.norteto.cms.device.api.VSideDeviceHelper;

import java.util.Collection;
import java.util.Map;

public class DahuaApiVSideHelper implements VSideDeviceHelper {

    @Override
    public String getProto() {
        return DahuaApiPlugin.NAME;
    }

    @Override
    public String getType() {
        return DahuaApiPlugin.NAME;
    }

    @Override
    public Map<String, String> getSettings(String proto, String ip, String ios, String user, String pass) {
        return ImmutableMap.of(
                "type", getType(),
                "address", ip,
                "webport", MoreObjects.firstNonNull(ios, "80"),
                "username", user,
                "password", pass
        );
    }

    @Override
    public Collection<ConnectionKeys> getConnections() {
        // The first group covers HTTP access on the web port; the second covers the RTSP port
        // keys.
        return ImmutableList.of(
                new ConnectionKeys("address", "webport"),
                new ConnectionKeys("address", "rtspport.info", "rtspport.force")
        );
    }
}
