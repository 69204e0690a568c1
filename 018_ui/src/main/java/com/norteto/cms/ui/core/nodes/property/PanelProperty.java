/*
 * Builds a property sheet for a panel, with names plus the uid, address, port and pin settings,
 * and applies edits in the same way as DeviceProperty. If a connection key changed, the merged
 * settings are first checked with Devices.probePanel. On success the old panel is disconnected,
 * removed from its ancestor folder, and replaced by a new panel with the same id that is queued
 * for connection. Connection changes are logged only when the replacement succeeded, and a
 * local-name change is then applied to whichever panel is current.
 */
package com.norteto.cms.ui.core.nodes.property;

import com.google.common.collect.Lists;
import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.activitylogger.api.GuiActivityLogger;
import com.norteto.cms.core.connect.ConnectionManager;
import com.norteto.cms.device.api.DeviceFolder;
import com.norteto.cms.device.api.Devices;
import com.norteto.cms.device.api.Panel;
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

/**
 * Provider di proprietà per un pannello
 */
public class PanelProperty implements PropertySheetProvider
{
    /** chiavi di settaggi connessione  */
    private final static String[] SETTINGS_KEYS = {"uid", "address", "port", "pin"};

    /** panel */
    private Panel panel;
    /** cache proprietà modificate */
    private final List<String> modifiedProperties = new ArrayList<>();
    /** proprietà */
    private final Sheet sheet;

    /**
     * A missing local name is seeded from getName. A null panel gets an empty default sheet
     * because createSheet reads from the panel.
     */
    public PanelProperty(Panel panel)
    {
        this.panel = panel;
        if(panel != null && panel.getLocalName() == null)
            panel.setLocalName(panel.getName());

        if(panel != null)
            this.sheet = createSheet();
        else
            this.sheet = Sheet.createDefault();
    }

    @Override
    public Sheet getSheet()
    {
        return this.sheet;
    }

    /**
     * Returns false when the probe fails or the panel has no ancestor folder. Only the two
     * reflection exceptions are wrapped. Unchecked exceptions pass through unchanged.
     */
    @Override
    public boolean executeApply()
    {
        try
        {
            boolean result = true;

            //controllo se sono cambiate proprietà di connessione
            for(String property : modifiedProperties)
            {
                if(Arrays.asList(SETTINGS_KEYS).contains(property))
                {
                    // One call handles every changed connection key, because createPanel copies
                    // all connection rows.
                    result = createPanel();
                    // On failure nothing is logged, although the changed names are still cleared
                    // below.
                    if(result)
                        logConnectionPropertyChanges();
                    break;
                }
            }

            // Runs after a successful replacement, so the new local name is set on the newly
            // created panel held in the panel field.
            if(modifiedProperties.contains("localName"))
            {
                String oldName = panel.getName();
                String newName;
                panel.setLocalName((String)sheet.get("generic").get("localName").getValue());
                newName = panel.getName();

                // Null-safe inequality. For example, "Hall" to "Hall A" is logged, while an
                // unchanged name is not.
                if((oldName != null) ? !oldName.equals(newName) : newName != null)
                {
                    ActivityLoggers.getDefaultGuiLogger().logActivity("systemstruct.renamepanel", 
                                                                      panel,
                                                                      String.format("%s -> %s", oldName, newName));
                }
            }

            // Cleared only when no exception escaped, whatever the probe outcome.
            modifiedProperties.clear();
            return result;
        }
        catch(IllegalAccessException | InvocationTargetException e)
        {
            // These come from reading sheet property values through getValue.
            throw new RuntimeException(e);
        }
    }

    /** aggiorno settaggi dispositivo */
    private boolean createPanel()
            throws IllegalAccessException, 
                    InvocationTargetException
    {
        boolean ok;
        // Starting from a copy keeps settings that have no row. Each row overwrites its key, and
        // the cast assumes every connection value is a String, which holds because no row here is
        // given another object class.
        Map<String, String> settings = new HashMap<>(panel.getSettings());
        for(Node.Property<?> p : sheet.get("connection").getProperties())
            settings.put(p.getName(), (String)p.getValue());

        // If the probe rejects the settings, the existing panel is left connected and untouched.
        ok = Devices.probePanel(settings);
        if(ok)
        {
            // Without an ancestor folder the method returns false before disposing anything, so
            // the old panel stays in place.
            DeviceFolder folder = WorldUtils.getAncestor(panel);
            if(folder == null)
                return false;
            // The order matters: the old connection is closed and the panel removed before the
            // replacement is added and scheduled to connect.
            ConnectionManager.getDefault().disposeNow(panel);
            folder.remove(panel);

            // The replacement keeps the old panel's id.
            Panel p = Devices.newPanel(settings, panel.getId());
            folder.add(p);
            ConnectionManager.getDefault().tryConnectLater(p);
            // Later steps, including the rename and the log entries, refer to the new panel.
            panel = p;
        }

        return ok;
    }

    /** log modifiche proprietà di connessione */
    private void logConnectionPropertyChanges()
            throws IllegalAccessException, 
                    InvocationTargetException
    {
        GuiActivityLogger logger = ActivityLoggers.getDefaultGuiLogger();
        String message;

        // Only rows recorded as changed are logged, one entry each.
        for(Node.Property<?> p : sheet.get("connection").getProperties())
        {
            if(modifiedProperties.contains(p.getName()))
            {
                // The pin row is logged by display name alone, without its value.
                if("pin".equals(p.getName()))
                    message = String.format("%s", p.getDisplayName());
                else
                    message = String.format("%s: %s", p.getDisplayName(), p.getValue());
                logger.logActivity("systemstruct.serverproperty", panel, message);
            }
        }
    }

    /** creazione sheet */
    private Sheet createSheet()
    {
        Sheet sheet = Sheet.createDefault();
        // This support's Callback feeds edits into modifiedProperties.
        DevicePropertySupport panelProperties = new DevicePropertySupport(DeviceProperty.class, new Callback());


        /* proprietà generiche */
        sheet.put(panelProperties.createSheetSet("generic", Lists.newArrayList(new PropertyToken("localName",
                                                                                                                                                                         panel.getLocalName(), true, true),
                                                                                                              new PropertyToken("remoteName",
                                                                                                                                      panel.getRemoteName(), true, false))));


        /* proprietà di connessione */
        List<PropertyToken> tokens = Lists.newArrayList();

        // Rows exist only for keys present in the panel's settings, in SETTINGS_KEYS order.
        for(String key : SETTINGS_KEYS)
        {
            if(panel.getSettings().containsKey(key))
            {
                PropertyToken pt = new PropertyToken(key, panel.getSettings().get(key), true, true);

                if(key.equals("address"))
                    pt = pt.validator(PropertyValidator.addressValidator());
                else if(key.equals("port"))
                    pt = pt.validator(PropertyValidator.webPortValidator());
                else if(key.equals("uid"))
                    pt = pt.validator(PropertyValidator.uidValidator());
                else if(key.equals("pin"))
                {
                    // The pin row is the only one given both a validator and the masking password
                    // editor.
                    pt = pt.validator(PropertyValidator.pinValidator());
                    pt = pt.editor(PropertyEditors.passwordPropertyEditor());
                }

                tokens.add(pt);
            }
        }

        // Added even when empty, so later sheet.get("connection") calls find a set.
        sheet.put(panelProperties.createSheetSet("connection", tokens));
        return sheet;
    }

    /** callback per proprietà modificate */
    private class Callback implements DevicePropertySupport.PropertiesCallback
    {
        /**
         * Each name is recorded once. The value is ignored because apply rereads the sheet.
         */
        @Override
        public void propertyChanged(String propertyName, String propertyValue)
        {
            if(!modifiedProperties.contains(propertyName))
                modifiedProperties.add(propertyName);
        }
    }
}
