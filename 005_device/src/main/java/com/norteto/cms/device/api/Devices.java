package com.norteto.cms.device.api;

import com.google.common.base.Strings;
import com.norteto.cms.device.spi.DevicePlugin;
import com.norteto.cms.device.spi.DevicePlugin2;
import com.norteto.cms.device.spi.PanelPlugin;
import com.norteto.cms.device.spi.Plugin;
import com.norteto.cms.device.spi.ServerPlugin;
import com.norteto.cms.license.api.License;
import com.norteto.cms.license.api.TokenStore;
import com.norteto.cms.license.api.TokenType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.openide.util.Lookup;

/**
 * Creates devices, panels and servers from their settings: the plugin whose internal name equals
 * the setting "type" supplies the provider. Also reads and writes the world as XML.
 */
public final class Devices {

    private Devices() {
    }

    /** Device, panel and server plugins registered in the default lookup. */
    private static Set<Plugin> plugins() {
        Set<Plugin> plugins = new LinkedHashSet<>();
        plugins.addAll(Lookup.getDefault().lookupAll(DevicePlugin.class));
        plugins.addAll(Lookup.getDefault().lookupAll(PanelPlugin.class));
        plugins.addAll(Lookup.getDefault().lookupAll(ServerPlugin.class));
        return plugins;
    }

    /** @throws IllegalArgumentException with the type as message when no plugin has it */
    private static Plugin plugin(Object type) {
        for (Plugin p : plugins()) {
            if (p.getInternalName().equals(type)) return p;
        }
        throw new IllegalArgumentException(String.valueOf(type));
    }

    private static String id(String id) {
        return Strings.isNullOrEmpty(id) ? newId() : id;
    }

    public static String newId() {
        return UUID.randomUUID().toString();
    }

    public static Device newDevice(Map<String, String> settings, String id) {
        DevicePlugin p = (DevicePlugin) plugin(settings.get("type"));
        return new Device(id(id), p.newDevice(settings), true);
    }

    public static Panel newPanel(Map<String, String> settings, String id) {
        PanelPlugin p = (PanelPlugin) plugin(settings.get("type"));
        return new Panel(id(id), p.newPanel(settings));
    }

    public static Server newServer(Map<String, String> settings, String id) {
        ServerPlugin p = (ServerPlugin) plugin(settings.get("type"));
        return new Server(id(id), p.newServer(settings));
    }

    /** A device, panel or server, after the kind of the plugin. */
    public static Connectable newConnectable(Map<String, String> settings, String id) {
        Plugin p = plugin(settings.get("type"));
        if (p instanceof PanelPlugin) return newPanel(settings, id);
        if (p instanceof ServerPlugin) return newServer(settings, id);
        return newDevice(settings, id);
    }

    public static boolean probeDevice(Map<String, String> settings) {
        return probe(newDevice(settings, null));
    }

    public static boolean probePanel(Map<String, String> settings) {
        return probe(newPanel(settings, null));
    }

    public static boolean probeServer(Map<String, String> settings) {
        return probe(newServer(settings, null));
    }

    /** Connects once, then disconnects and disposes the connectable. */
    private static boolean probe(Connectable c) {
        try {
            return c.connect() == Device.Status.SUCCESS;
        } finally {
            c.disconnect();
            c.dispose();
        }
    }

    /**
     * The types the licence allows: device and server plugins need DEVICE (or COOL_DEVICE)
     * tokens, panel plugins CONTROL_PANEL tokens. Empty means no licence.
     */
    public static Collection<DeviceType> getAvailableTypes() {
        TokenStore tokens = License.tokens();
        List<DeviceType> types = new ArrayList<>();
        for (Plugin p : plugins()) {
            boolean licensed = p instanceof PanelPlugin
                    ? tokens.hasToken(TokenType.CONTROL_PANEL)
                    : tokens.hasToken(TokenType.DEVICE) || tokens.hasToken(TokenType.COOL_DEVICE);
            if (licensed) types.add(new DeviceType(p));
        }
        Collections.sort(types);
        return types;
    }

    /**
     * Setting key to validation kind for the plugin of the type.
     *
     * @throws IllegalArgumentException for an unknown type
     */
    public static Map<String, Object> validationMap(Object type) {
        Plugin p = plugin(type);
        Map<String, String> validation = Collections.emptyMap();
        if (p instanceof DevicePlugin2) validation = ((DevicePlugin2) p).getPluginValidation();
        else if (p instanceof PanelPlugin) validation = ((PanelPlugin) p).getPluginValidation();
        else if (p instanceof ServerPlugin) validation = ((ServerPlugin) p).getPluginValidation();
        return new HashMap<String, Object>(validation);
    }

    /** Reads a world written in version 1 or 2. */
    public static WorldFolder fromXml(InputStream is) throws IOException {
        return new XmlDeserializerV2(is).read();
    }

    /** Writes the world in version 2. */
    public static void toXml(WorldFolder world, OutputStream os) throws IOException {
        new XmlSerializerV2(world, os).write();
    }
}
