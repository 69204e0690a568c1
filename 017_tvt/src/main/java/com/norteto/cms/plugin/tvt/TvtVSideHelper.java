/*
 * Describes a TVT device to the device-helper framework. It builds the settings map from
 * connection parameters and names address and port as the keys that identify a connection.
 */
package com.norteto.cms.plugin.tvt;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.norteto.cms.device.api.VSideDeviceHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class TvtVSideHelper implements VSideDeviceHelper  {

    @Override
    public String getProto() {
        return TvtPlugin.NAME;
    }

    @Override
    public String getType() {
        return TvtPlugin.NAME;
    }

    @Override
    public Map<String, String> getSettings(String id, String address, String port, String user, String password) {
        // Guava's ImmutableMap.of rejects null values, so address, user and password must be
        // non-null; only the port has a default.
        return ImmutableMap.of(
                "type", getType(),
                "address", address,
                "port", MoreObjects.firstNonNull(port, "6036"),
                "username", user,
                "password", password);
    }

    @Override
    public Collection<ConnectionKeys> getConnections() {
        return Collections.singleton(new ConnectionKeys("address", "port"));
    }

}
