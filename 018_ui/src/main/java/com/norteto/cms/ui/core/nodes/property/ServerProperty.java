/*
 * Builds a property sheet for a server and writes the user's edits back on apply. The sheet has a
 * "generic" set with the local and remote name and a "connection" set taken from the server's
 * settings. A callback records which property names were edited. On apply, an edit to any
 * connection setting makes the code merge and probe the settings. On success it replaces the
 * server in its parent folder with a new one that keeps the same id, then logs the changes. A
 * local-name edit is applied last and logged as a rename.
 */
package com.norteto.cms.ui.core.nodes.property;

import com.google.common.collect.Lists;
import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.activitylogger.api.GuiActivityLogger;
import com.norteto.cms.core.connect.ConnectionManager;
import com.norteto.cms.device.api.DeviceFolder;
import com.norteto.cms.device.api.Devices;
import com.norteto.cms.device.api.Server;
import com.norteto.cms.device.util.WorldUtils;
import com.norteto.cms.ui.core.nodes.property.api.DevicePropertySupport;
import com.norteto.cms.ui.core.nodes.property.api.PropertyEditors;
import com.norteto.cms.ui.core.nodes.property.api.PropertyToken;
import com.norteto.cms.ui.core.nodes.property.api.PropertyValidator;
import com.norteto.cms.ui.core.nodes.property.spi.PropertySheetProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openide.nodes.Node;
import org.openide.nodes.Sheet;

public class ServerProperty implements PropertySheetProvider {

    /**
     * Keys offered as connection properties, in this display order, and checked on apply; editing
     * any of them triggers recreating the server.
     */
    private static final String[] SETTINGS_KEYS = new String[] {"address", "port", "webport", "username", "cfgport", "eventport", "password" };
    /**
     * Not final because createServer swaps in a new instance, so the later rename and logging
     * steps act on the replacement.
     */
    private Server server;
    /**
     * Names edited since the last apply, kept free of duplicates by the callback and cleared after
     * each apply.
     */
    private final List<String> modifiedProperties = new ArrayList<>();

    private final Sheet sheet;

    public ServerProperty(final Server server) {
        this.server = server;

//        If localName is null, assign the server name to it
        if (server.getLocalName() == null) {
            // Gives the editable localName property a value to show even when none was set.
            server.setLocalName(server.getName());
        }

        sheet = createSheet();
    }

    @Override
    public boolean executeApply() {
        try {
            boolean result = true;

//            Recreates the server if a connection setting was modified
            for (String modified : modifiedProperties) {
                // The break makes the server get recreated and logged only once, even when several
                // connection keys changed.
                if (Arrays.asList(SETTINGS_KEYS).contains(modified)) {
                    result = createServer();
                    // Runs whether or not probing succeeded, so the edits are logged either way.
                    logConnectionPropertyChanges();
                    break;
                }
            }

            if (modifiedProperties.contains("localName")) {
                String oldName = server.getName();
                server.setLocalName((String) sheet.get("generic").get("localName").getValue());
                String newName = server.getName();
                // Logs a rename only when getName returns something different before and after the
                // update; this test handles a null on either side.
                if ((oldName == null) ? (newName != null) : !oldName.equals(newName)) {
                    ActivityLoggers.getDefaultGuiLogger()
                            .logActivity("systemstruct.renameserver", server, String.format("%s -> %s", oldName, newName));
                }
            }

            // Cleared even when createServer returned false, so a failed edit is not retried on
            // the next apply unless it is edited again.
            modifiedProperties.clear();

//            Checks how the probing stuff went
            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Sheet getSheet() {
        return sheet;
    }

//    <editor-fold defaultstate="collapsed" desc="Private methods">
    private Sheet createSheet() {
        final Sheet sheet = Sheet.createDefault();

        DevicePropertySupport support
            = new DevicePropertySupport(DeviceProperty.class, new Callback());

//        Generic set contains local and remote name
        sheet.put(support.createSheetSet("generic", Lists.newArrayList(new PropertyToken("localName", server.getLocalName(), true, true),
                    new PropertyToken("remoteName", server.getRemoteName(), true, false))));

//        Properties set for settings
        List list = Lists.newArrayList();
        for (String key : SETTINGS_KEYS) {
            // Only keys already in the settings get a row, so a key the server lacks can't be
            // added through this sheet.
            if (server.getSettings().containsKey(key)) {
                PropertyToken token = new PropertyToken(key, server.getSettings().get(key), true, true);

//                Add specific validator for some keys
                if (key.equals("address")) {
                    token = token.validator(PropertyValidator.addressValidator());
                } else if (key.equals("port")
                        || key.equals("webport")) {
                    token = token.validator(PropertyValidator.webPortValidator());
                } else if (key.equals("password")) {
                    token = token.editor(PropertyEditors.passwordPropertyEditor());
                }

                list.add(token);
            }
        }

        sheet.put(support.createSheetSet("connection", list));

        return sheet;
    }

    /**
     * Creates a new server with data from the properties.
     *
     * @return True if connecting to the servers went well, false otherwise.
     * @throws IllegalAccessException Pass the method - should not be thrown.
     * @throws InvocationTargetException Pass the method - should not be thrown.
     */
    private boolean createServer() throws IllegalAccessException, InvocationTargetException {
        // Works on a copy, so the server's own settings stay unchanged if the probe fails. Sheet
        // values override the copy, and keys not on the sheet keep their old values.
        Map<String, String> settings = new HashMap<>(server.getSettings());

        for (Node.Property p : sheet.get("connection").getProperties()) {
            settings.put(p.getName(), (String) p.getValue());
        }

        boolean result = Devices.probeServer(settings);
        if (result) {
            DeviceFolder parent = WorldUtils.getAncestor(server);
            if (parent == null) {
                // Without a parent folder there is nowhere to put the replacement, so the method
                // reports failure even though the probe passed.
                return false;
            }
            // The old connection is disposed before removal; the new server reuses the old id and
            // connects later instead of blocking here.
            ConnectionManager.getDefault().disposeNow(server);
            parent.remove(server);
            server = Devices.newServer(settings, server.getId());
            parent.add(server);
            ConnectionManager.getDefault().tryConnectLater(server);
        }

        return result;
    }

    private void logConnectionPropertyChanges() throws IllegalAccessException, InvocationTargetException {
        final GuiActivityLogger logger = ActivityLoggers.getDefaultGuiLogger();
        for (Node.Property<?> p : sheet.get("connection").getProperties()) {
            if (modifiedProperties.contains(p.getName())) {
                String logMessage;
                if ("password".equals(p.getName())) {
                    // For the password only the display name is logged, never the value.
                    logMessage = String.format("%s", p.getDisplayName());
                } else {
                    logMessage = String.format("%s: %s", p.getDisplayName(), p.getValue());
                }
                logger.logActivity("systemstruct.serverproperty", server, logMessage);
            }
        }
    }
//    </editor-fold>

    private class Callback implements DevicePropertySupport.PropertiesCallback {

        @Override
        public void propertyChanged(final String propertyName, final String newValue) {
            if (!modifiedProperties.contains(propertyName)) {
                modifiedProperties.add(propertyName);
            }
        }

    }

}
