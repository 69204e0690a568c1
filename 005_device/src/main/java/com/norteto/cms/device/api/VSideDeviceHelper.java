package com.norteto.cms.device.api;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Builds device settings from plain connection data (name, address, port, user, password) and
 * names the setting keys that make up each connection.
 */
public interface VSideDeviceHelper {

    String getProto();

    String getType();

    Map<String, String> getSettings(String name, String address, String port, String username, String password);

    Collection<ConnectionKeys> getConnections();

    /** Adds derived keys to the settings before they are edited. */
    default void customizeSettingsBefore(Map<String, String> settings) throws URISyntaxException {
    }

    /** Folds the derived keys of after back into its settings. */
    default void customizeSettingsAfter(Map<String, String> before, Map<String, String> after)
            throws URISyntaxException {
    }

    /** Splits the URL under key into key.host and key.port. */
    static void customizeSettingsBeforeForUrl(String key, Map<String, String> settings) throws URISyntaxException {
        URI uri = new URI(settings.get(key));
        settings.put(key + ".host", uri.getHost());
        settings.put(key + ".port", Integer.toString(uri.getPort() != -1 ? uri.getPort() : "https".equals(uri.getScheme()) ? 443 : 80));
    }

    /** Rebuilds the URL under key from the key.host and key.port of after. */
    static void customizeSettingsAfterForUrl(String key, Map<String, String> before, Map<String, String> after)
            throws URISyntaxException {
        URI uri = new URI(before.get(key));
        URI changed = new URI(uri.getScheme(), uri.getUserInfo(), after.remove(key + ".host"),
                Integer.parseInt(after.remove(key + ".port")), uri.getPath(), uri.getQuery(), uri.getFragment());
        after.put(key, changed.toString());
    }

    /** The setting keys of one connection, e.g. ("address", "port"). */
    final class ConnectionKeys {

        private final List<String> keys;

        public ConnectionKeys(String... keys) {
            this.keys = Collections.unmodifiableList(Arrays.asList(keys));
        }

        public List<String> getKeys() {
            return keys;
        }
    }
}
