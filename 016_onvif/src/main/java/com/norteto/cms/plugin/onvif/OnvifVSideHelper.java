/*
 * Builds the ONVIF settings map from a plain address, port and credential tuple, and declares
 * which key groups identify a connection. It uses the same keys as OnvifDeviceProvider.
 */
package com.norteto.cms.plugin.onvif;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.norteto.cms.device.api.VSideDeviceHelper;

import java.util.Collection;
import java.util.Map;

public class OnvifVSideHelper implements VSideDeviceHelper {

    @Override
    public String getProto() {
        return "onvif";
    }

    @Override
    public String getType() {
        return "onvif";
    }

    @Override
    public Map<String, String> getSettings(
            String name,
            String address,
            String port,
            String username,
            String password) {
        // The name argument is not used, and a null port becomes "80". ImmutableMap rejects null
        // values, so a null address, username or password makes build throw.
        return ImmutableMap.<String, String>builder()
                .put("type", getType())
                .put("address", address)
                .put("webport", MoreObjects.firstNonNull(port, "80"))
                .put("username", username)
                .put("password", password)
                .build();
    }

    @Override
    public Collection<ConnectionKeys> getConnections() {
        // Returns two key groups: one for the address with the web port, and one for the address
        // with the informational and forced RTSP ports.
        return ImmutableList.of(
            new ConnectionKeys("address", "webport"),
            new ConnectionKeys("address", "rtspport.info", "rtspport.force"));
    }
}
