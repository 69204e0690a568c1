/*
 * Converts generic device fields into MJPEG settings and supplies the edit hooks for them.
 * getSettings returns the same four keys that MjpegDeviceProvider.getSettings produces and ignores
 * host and model. getConnections and both customize hooks all work on the single "url" setting.
 */
package com.norteto.cms.plugin.mjpeg;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.norteto.cms.device.api.VSideDeviceHelper;

import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Map;

public class MjpegVSideHelper implements VSideDeviceHelper {
    @Override
    public String getProto() {
        // The protocol and the type both use the plugin name.
        return MjpegPlugin.NAME;
    }

    @Override
    public String getType() {
        return MjpegPlugin.NAME;
    }

    @Override
    public Map<String, String> getSettings(String host, String url, String model, String username, String password) {
        // Guava's ImmutableMap.of throws NullPointerException on a null value, so a null url,
        // username or password fails here.
        return ImmutableMap.of(
                "type", getType(),
                "url", url,
                "username", username,
                "password", password);
    }
    
    @Override
    public Collection<ConnectionKeys> getConnections() {
        // There is exactly one connection, and its host and port come from the "url.host" and
        // "url.port" keys.
        return ImmutableList.of(new ConnectionKeys("url.host", "url.port"));
    }
    
    @Override
    public void customizeSettingsBefore(Map<String, String> settings) throws URISyntaxException {
        VSideDeviceHelper.customizeSettingsBeforeForUrl("url", settings);
    }

    @Override
    public void customizeSettingsAfter(Map<String, String> before, Map<String, String> after) throws URISyntaxException {
        VSideDeviceHelper.customizeSettingsAfterForUrl("url", before, after);
    }
}
