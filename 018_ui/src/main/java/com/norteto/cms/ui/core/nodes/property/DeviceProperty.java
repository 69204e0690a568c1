/*
 * Builds a property sheet for a device, with a "generic" set of names and a "connection" set of
 * settings, and writes the user's edits back to the device. Edits reported through the inner
 * Callback are collected in modifiedProperties, which executeApply reads. If any connection key
 * changed, the device is rebuilt once through DeviceTreeEditor and each changed connection row is
 * logged. A local-name change is then applied and logged as a rename. The list is cleared after
 * each successful apply, so the next apply only sees edits made since then.
 */
package com.norteto.cms.ui.core.nodes.property;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.norteto.acl.api.User;
import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.activitylogger.api.GuiActivityLogger;
import com.norteto.cms.core.device.DeviceEditException;
import com.norteto.cms.core.device.DeviceTreeEditor;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.ui.core.nodes.property.api.DevicePropertySupport;
import com.norteto.cms.ui.core.nodes.property.api.PropertyEditors;
import com.norteto.cms.ui.core.nodes.property.api.PropertyToken;
import com.norteto.cms.ui.core.nodes.property.api.PropertyValidator;
import com.norteto.cms.ui.core.nodes.property.spi.PropertySheetProvider;
import com.norteto.cms.ui.device.nodes.model.logutil.Logs;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openide.nodes.Node;
import org.openide.nodes.Sheet;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

/**
 * Provider di proprietà per un device
 */
public class DeviceProperty implements PropertySheetProvider
{
    /** chiavi di settaggi connessione  */
    private final static String[] SETTINGS_KEYS = {"address", "port",
                                                                                            "webport", "cfgport",
                                                                                            "eventport", "commandport",
                                                                                            "clientport", "vcaport",
                                                                                            "url", "username", "password",
                                                                                            "alarms2cms", "remote", "config",
                                                                                            "channelIds",
                                                                                            "imgOcr", "imgCtx"};

    /** device */
    private Device device;
    /** cache proprietà modificate */
    private final List<String> modifiedProperties = new ArrayList<>();
    /** proprietà */
    private final Sheet sheet;

    /**
     * A missing local name is seeded from getName so the "localName" row starts with a value. A
     * null device gets an empty default sheet instead of createSheet, which reads from the device.
     */
    public DeviceProperty(Device device)
    {
        this.device = device;
        if(device != null && device.getLocalName() == null)
            device.setLocalName(device.getName());

        if(device != null)
            this.sheet = createSheet();
        else
            this.sheet = Sheet.createDefault();
    }

    /**
     * Returns false only when createDevice catches a DeviceEditException. Any other exception,
     * checked or not, is rethrown wrapped in a RuntimeException.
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
                // The loop stops at the first changed name that is a connection key, so the
                // rebuild runs at most once even when several keys changed.
                if(Arrays.asList(SETTINGS_KEYS).contains(property))
                {
                    // createDevice copies every connection row, edited or not, so one call covers
                    // all changed keys. The log step reads the sheet values, so it reports what
                    // the user entered.
                    result = createDevice();
                    logConnectionPropertyChanges();
                    break;
                }
            }

            //controllo se il nome del device è cambiato
            if(modifiedProperties.contains("localName"))
            {
                // getName is read before and after setting the local name, and only a change in
                // its result counts as a rename.
                String oldName = device.getName();
                String newName;
                // The new local name comes from the sheet's "generic" set, not from the callback's
                // reported value.
                device.setLocalName((String)sheet.get("generic").get("localName").getValue());
                newName = device.getName();

                // Null-safe inequality: an old null with a new "Cam1" is logged, two nulls are
                // not, and "Cam1" to "Cam1" is not.
                if((oldName != null) ? !oldName.equals(newName) : newName != null)
                {
                    ActivityLoggers.getDefaultGuiLogger().logActivity("systemstruct.renamedevice", 
                                                                      device,
                                                                      String.format("%s -> %s", oldName, newName));
                    // Channels and sensors are passed to Logs only when the name really changed.
                    Logs.updateChannelsAndSensors(device);
                }
            }

            // Cleared only on success. If an exception escapes, the recorded names stay and are
            // seen again on the next apply.
            modifiedProperties.clear();
            return result;
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Sheet getSheet()
    {
        return this.sheet;
    }

    /** creazione sheet */
    private Sheet createSheet()
    {
        Sheet sheet = Sheet.createDefault();
        // The Callback ties this sheet's edits to modifiedProperties, which is what executeApply
        // acts on.
        DevicePropertySupport support = new DevicePropertySupport(DeviceProperty.class, new Callback());


        /* proprietà generiche */
        sheet.put(support.createSheetSet("generic", Lists.newArrayList(new PropertyToken("localName",
                                                                                                                                                                         device.getLocalName(), true, true),
                                                                                                              new PropertyToken("remoteName",
                                                                                                                                      device.getRemoteName(), true, false),
                                                                                                              new PropertyToken("modelName",
                                                                                                                                      device.getModelName(), true, false),
                                                                                                              new PropertyToken("serialNumber",
                                                                                                                                      device.getSerialNumber(), true, false))));


        /* proprietà di connessione */
        List<PropertyToken> tokens = Lists.newArrayList();

        // A row is created only for keys present in the device's settings, in SETTINGS_KEYS order.
        // A device with none of them still gets an empty "connection" set.
        for(String key : SETTINGS_KEYS)
        {
            if(device.getSettings().containsKey(key))
            {
                PropertyToken pt = new PropertyToken(key, device.getSettings().get(key), true, true);

                //verifico tipo proprietà
                if(key.equals("address"))
                {
                    // Only one branch applies per key. Keys with no branch, such as "username" or
                    // "config", stay plain text rows.
                    pt = pt.validator(PropertyValidator.addressValidator());
                }
                else if(ImmutableList.of("port", "webport", "cfgport", "eventport", "commandport", "clientport",
                                                    "vcaport").contains(key))
                {
                    // All seven port keys share the same web port validator.
                    pt = pt.validator(PropertyValidator.webPortValidator());
                }
                else if(key.equals("url"))
                {
                    pt = pt.validator(PropertyValidator.urlValidator());
                }
                else if(key.equals("password"))
                {
                    // The password row gets the password editor, which masks the text.
                    pt = pt.editor(PropertyEditors.passwordPropertyEditor());
                }
                else if(key.equals("alarms2cms") || key.equals("remote") || key.equals("imgOcr") || key.equals("imgCtx"))
                {
                    // These four flags are typed as Boolean. createDevice later turns their values
                    // back into strings with toString, so true is stored as "true".
                    pt = pt.objectClass(Boolean.class);
                }
                else if(key.equals("channelIds"))
                {
                    // channelIds is checked with the csvIntegers validator.
                    pt = pt.validator(PropertyValidator.csvIntegers());
                }


                tokens.add(pt);
            }
        }

        // The set is added even when tokens is empty, so sheet.get("connection") does not return
        // null later.
        sheet.put(support.createSheetSet("connection", tokens));

        return sheet;
    }

    /** aggiorno settaggi dispositivo */
    private boolean createDevice()
            throws IllegalAccessException,
                    InvocationTargetException
    {
        // Starting from a copy keeps settings that have no row in the sheet. Each row then
        // overwrites its key with the value's toString.
        Map<String, String> settings = new HashMap<>(device.getSettings());
        for(Node.Property<?> p : sheet.get("connection").getProperties())
            settings.put(p.getName(), p.getValue().toString());

        try
        {
            // The current user is looked up under the "com-norteto-acl" path and passed to the
            // edit.
            User user = Lookups.forPath("com-norteto-acl").lookup(User.class);
            // editDevice returns the device to use from now on. The field is reassigned so the
            // rename step and the log calls that follow act on it.
            device = Lookup.getDefault().lookup(DeviceTreeEditor.class).editDevice(device, settings, user);
            return true;
        }
        catch(DeviceEditException e)
        {
            // On DeviceEditException the device field keeps its old instance and the apply reports
            // false.
            return false;
        }
    }

    /** log modifiche proprietà di connessione */
    private void logConnectionPropertyChanges()
            throws IllegalAccessException, 
                    InvocationTargetException
    {
        // Only rows recorded in modifiedProperties are logged, one activity entry per changed key.
        GuiActivityLogger logger = ActivityLoggers.getDefaultGuiLogger();
        String message;

        for(Node.Property<?> p : sheet.get("connection").getProperties())
        {
            if(modifiedProperties.contains(p.getName()))
            {
                // The password row is logged by display name alone, without its value.
                if("password".equals(p.getName()))
                    message = String.format("%s", p.getDisplayName());
                else
                    message = String.format("%s: %s", p.getDisplayName(), p.getValue());
                logger.logActivity("systemstruct.deviceproperty", device, message);
            }
        }
    }

    /** callback per proprietà modificate */
    private class Callback implements DevicePropertySupport.PropertiesCallback
    {
        /**
         * Names are recorded once each, so a key edited twice appears once. The value is ignored,
         * because apply reads current values from the sheet.
         */
        @Override
        public void propertyChanged(String propertyName, String propertyValue)
        {
            if(!modifiedProperties.contains(propertyName))
                modifiedProperties.add(propertyName);
        }
    }
}
