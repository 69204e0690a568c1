/*
 * Presents a Device as a tree node. The constructor hands the model, a child factory and a
 * property cookie to BaseNode, then update() derives the name, display name and icon from the
 * device and refreshes the GUI activity logger's view of it. Renaming goes through the model,
 * removal through a DeviceTreeEditor found via Lookup, and dragging through the clipboard; a
 * rename or removal is logged as an activity. The HTML display name adds a coloured status tag for
 * some statuses.
 */
package com.norteto.cms.ui.device.nodes.model;

import com.norteto.acl.api.User;
import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.core.device.DeviceEditException;
import com.norteto.cms.core.device.DeviceTreeEditor;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.DeviceFolder;
import com.norteto.cms.ui.core.nodes.property.DeviceProperty;
import com.norteto.cms.ui.core.nodes.property.spi.PropertySheetProvider;
import com.norteto.cms.ui.device.nodes.model.logutil.Logs;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.IOException;

import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.datatransfer.ExTransferable;
import org.openide.util.lookup.Lookups;

public final class DeviceNode extends BaseNode<Device> {

    /**
     * Flavor under which drag() exposes the Device object itself, so drop targets can receive the
     * model and not only the node.
     */
    private static final DataFlavor DEVICE_FLAVOR
            = new DataFlavor(Device.class, "Device");

    public DeviceNode(final Device model) {
        super(model, new DeviceChildFactory(model), "Device", new DevicePropertyCookie(model));
        update();
    }

    @Override
    protected void update() {
        final String name = getModel().getName();
        final String id = getModel().getId();
        super.setName(name);
        super.setDisplayName(NbBundle.getMessage(DeviceNode.class, "DeviceDisplayName", name, id));
        // The second argument is true only when the status is USER_DISCONNECTED.
        setIcon(selectIcon(getModel().getConnectionStatus()), getModel().getConnectionStatus() == Device.Status.USER_DISCONNECTED);
        ActivityLoggers.getDefaultGuiLogger().refreshSubject(getModel());
    }

    /**
     * UNREACHABLE gives "device_error", UNAUTHORIZED or INCOMPATIBLE give "device_fault", and
     * every other status, including SUCCESS and USER_DISCONNECTED, gives "device".
     */
    private String selectIcon(Device.Status status) {
        assert status != null;
        switch (status) {
            case UNREACHABLE:
                return "device_error";
            case UNAUTHORIZED:
            case INCOMPATIBLE:
                return "device_fault";
            default:
                return "device";
        }
    }
    
    @Override
    public void destroy() {
        try {
            // Requires the parent to be a FolderNode whose model is a DeviceFolder; a
            // ClassCastException here is not caught by the handler below.
            final DeviceFolder folder = (DeviceFolder) ((FolderNode) getParentNode()).getModel();
            final User user = Lookups.forPath("com-norteto-acl").lookup(User.class);
            final DeviceTreeEditor editor = Lookup.getDefault().lookup(DeviceTreeEditor.class);
            // The editor removes by folder, device id and the acting user, and the device it
            // returns is what gets logged.
            Device d = editor.removeDevice(folder, getModel().getId(), user);
            ActivityLoggers.getDefaultGuiLogger().logActivity("systemstruct.removedevice", d, null);
        } catch (DeviceEditException exc) {
            // the device stays in the tree if it cannot be removed
            Exceptions.printStackTrace(exc);
        }
    }

    @Override
    public void setName(String name) {
        final String oldName = getModel().getName();
        getModel().setLocalName(name);
        // The name is read back rather than taking the argument, so the change check and log use
        // what the model actually reports. The comparison is null-safe, and only a real change
        // logs, for example "A -> B", and then updates channels and sensors.
        final String newName = getModel().getName();
        if (oldName == null ? newName != null : !oldName.equals(newName)) {
            final Device device = getModel();
            ActivityLoggers.getDefaultGuiLogger().logActivity("systemstruct.renamedevice", device, String.format("%s -> %s", oldName, newName));
            Logs.updateChannelsAndSensors(device);
        }
    }
    
    @Override
    public Transferable drag() throws IOException {
        // Wraps the superclass transferable so its flavors stay available, then adds the Device
        // flavor, whose data is fetched only when a drop asks for it.
        final ExTransferable t = ExTransferable.create(super.drag());
        t.put(new ExTransferable.Single(DEVICE_FLAVOR) {
            @Override
            protected Object getData() {
                return getModel();
            }
        });
        return t;
    }

    @Override
    public String getHtmlDisplayName() {
        final StringBuilder dispName = new StringBuilder(super.getHtmlDisplayName());
        Device.Status status = getModel().getConnectionStatus();
        assert status != null;

        if (!(status.equals(Device.Status.USER_DISCONNECTED)
                || status.equals(Device.Status.SUCCESS)
                || status.equals(Device.Status.UNREACHABLE))) {
            // Keys come from the enum name, so for UNAUTHORIZED they are
            // "DeviceStatus.UNAUTHORIZED.label" and "DeviceStatus.UNAUTHORIZED.color". The colour
            // value is appended after '#', giving " <font color='#…'>[label]</font>".
            final String msg = NbBundle.getMessage(DeviceNode.class, "DeviceStatus." + status + ".label");
            final String color = NbBundle.getMessage(DeviceNode.class, "DeviceStatus." + status + ".color");
            dispName.append(" <font color='#").append(color).append("'>").
                    append("[").append(msg).append("]</font>");
        }

        return dispName.toString();
    }

    /**
     * Supplies a new DeviceProperty sheet for the device on each call.
     */
    private static class DevicePropertyCookie extends ConnectablePropertyCookie<Device> {

        DevicePropertyCookie(Device model) {
            super(model);
        }

        @Override
        public PropertySheetProvider getPropertySheetProvider() {
            return new DeviceProperty(model);
        }
    }
}
