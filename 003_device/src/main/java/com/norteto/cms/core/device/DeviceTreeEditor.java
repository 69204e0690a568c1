package com.norteto.cms.core.device;

import com.norteto.acl.api.User;
import com.norteto.cms.device.api.Connectable;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.DeviceFolder;

import java.util.Map;

/**
 * Class for editing the device tree. Instance of this class can be obtained from the global
 * Lookup:
 * <pre>
 * DeviceTreeEditor deviceTreeEditor = Lookup.getDefault().lookup(DeviceTreeEditor.class);
 * </pre>
 */
public interface DeviceTreeEditor {

    int canAddConnectable(User who);

    /**
     * Checks if the user {@code who} can edit the device {@code d}.
     * @return OK or NO_USER_PERMISSION
     */
    int canEditDevice(Device d, User who);

    /**
     * Tests if the specified device could be added to the device tree according to the specified
     * settings.
     * @param settings the {@code Map} in the same format as the one returned by
     * {@link com.norteto.cms.device.api.Device#getSettings()Device.getSettings()}
     */
    Connectable probeConnectable(Map settings, User who) throws DeviceEditException;

    /**
     * Adds a new {@code Device} to the folder <tt>{@link com.norteto.cms.device.api.WorldFolder world}</tt>
     * in case the user has sufficient permissions.
     * @param settings the {@code Map} in the same format as the one returned by
     * {@link com.norteto.cms.device.api.Device#getSettings()Device.getSettings()}
     * @return the newly added device
     */
    Connectable addConnectable(Map settings, User who) throws DeviceEditException;

    /**
     * Adds a new {@code Device} to the specified {@code DeviceFolder} in case the user
     * has sufficient permissions.
     * @param settings the {@code Map} in the same format as the one returned by
     * {@link com.norteto.cms.device.api.Device#getSettings()Device.getSettings()}
     * @return the newly added device
     */
    Connectable addConnectable(DeviceFolder folder, Map settings, User who) throws DeviceEditException;

    /**
     * Does the same as {@link #addConnectable(Map, User)}, but you can set the device id
     * and disable probing.
     */
    Connectable addConnectable(Map settings, User who, String id, boolean probeDevice) throws DeviceEditException;

    /**
     * Does the same as {@link #addConnectable(DeviceFolder, Map, User)}, but you can set the device id
     * and disable probing.
     */
    Connectable addConnectable(DeviceFolder folder, Map settings, User who, String id, boolean probeDevice) throws DeviceEditException;

    /**
     * Edits the {@code device} in accordance with the {@code newSettings}. If probe was successful,
     * deletes the given {@code device} and replaces it by a newly created {@code Device} (this way,
     * eliminating potential subtle bugs which may have arisen due to mutability of {@code Device}).
     * Action done on this device previously may be lost.
     * <p/>
     * TODO: it would be really nice if you could maintain history of a device
     */
    Device editDevice(Device d, Map newSettings, User who) throws DeviceEditException;

    /**
     * Removes the specified device from the device tree in case the user has sufficient permissions.
     * @param deviceId the {@code id} of the device to remove
     * @return the removed device
     */
    Device removeDevice(String deviceId, User who) throws DeviceEditException;

    /**
     * Removes the specified device from the specified folder in case the user has sufficient permissions.
     * @param deviceId the {@code id} of the device to remove
     * @return the removed device
     */
    Device removeDevice(DeviceFolder folder, String deviceId, User who) throws DeviceEditException;

}
