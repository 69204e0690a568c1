/*
 * Turns the host, port list and credentials for a Dahua device into a settings map for this plugin
 * and lists which setting pairs identify its connections.
 */
package com.norteto.cms.plugin.dvrdahua;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.norteto.cms.device.api.VSideDeviceHelper;

import java.util.Collection;
import java.util.Map;

public class DahuaVSideHelper implements VSideDeviceHelper {

    private static final int DEFAULT_WEB_PORT = 80;
    private static final int DEFAULT_TCP_PORT = 37777;

    @Override
    public String getProto() {
        return "dahua";
    }

    @Override
    public String getType() {
        return DahuaPlugin.NAME;
    }

    @Override
    public Map<String, String> getSettings(String name, String host, String ports, String user, String password) {
        int webPort;
        int tcpPort;
        // One value is the web port with the default TCP port; two values are web and TCP ports;
        // no value or more than two gives both defaults. Each value must parse as an int, so a
        // space next to a comma makes parseInt throw.
        String[] pps = ports != null ? ports.split(",") : new String[0];
        switch (pps.length) {
            case 1:
                webPort = Integer.parseInt(pps[0]);
                tcpPort = DEFAULT_TCP_PORT;
                break;
            case 2:
                webPort = Integer.parseInt(pps[0]);
                tcpPort = Integer.parseInt(pps[1]);
                break;
            default:
                webPort = DEFAULT_WEB_PORT;
                tcpPort = DEFAULT_TCP_PORT;
                break;
        }
        // ImmutableMap rejects null values, so a null host, user or password makes build throw.
        return ImmutableMap.<String, String> builder()
            .put("type", getType())
            .put("address", host)
            .put("webport", String.valueOf(webPort))
            .put("port", String.valueOf(tcpPort))
            .put("username", user)
            .put("password", password)
            .build();
    }

    @Override
    public Collection<ConnectionKeys> getConnections() {
        // Two pairs: the address with the TCP port and the address with the web port.
        return ImmutableList.of(new ConnectionKeys("address", "port"), new ConnectionKeys("address", "webport"));
    }
}
