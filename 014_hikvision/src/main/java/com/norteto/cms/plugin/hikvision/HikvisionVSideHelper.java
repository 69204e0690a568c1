/*
 * Describes this device kind to the VSide layer. Protocol and type both equal the plugin's
 * internal name. Settings are built from the given connection fields, and two key groups identify
 * a connection.
 */
package com.norteto.cms.plugin.hikvision;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.norteto.cms.device.api.VSideDeviceHelper;

import java.util.Collection;
import java.util.Map;

public class HikvisionVSideHelper implements VSideDeviceHelper {
    @Override
    public String getProto() {
        return HikvisionPlugin.NAME;
    }

    @Override
    public String getType() {
        return HikvisionPlugin.NAME;
    }

    @Override
    public Map<String, String> getSettings(String type, String address, String webport, String username, String password) {
        // webport defaults to "80" when null; Guava's ImmutableMap.of rejects null values, so any
        // other null argument throws NullPointerException.
        return ImmutableMap.of(
                "type", getType(),
                "address", address,
                "webport", MoreObjects.firstNonNull(webport, "80"),
                "username", username,
                "password", password
                );
    }

    @Override
    public Collection<ConnectionKeys> getConnections() {
        // Two key groups: address with the web port, and address with the rtspport.info and
        // rtspport.force keys.
        return ImmutableList.of(
                new ConnectionKeys("address", "webport"),
                new ConnectionKeys("address", "rtspport.info", "rtspport.force")
        );
    }
}
