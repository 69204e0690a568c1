/*
 * Adds, edits and removes connectables and devices in a device folder tree for a user, and changes
 * the tree only after the tree-edit privilege and the settings have been checked. Adding runs the
 * permission check, settings validation and connectable creation under the editor's lock. It can
 * then try an immediate connection, grants the user's group ACL permissions for the new ids, and
 * finally puts the connectable into the folder. Editing validates under the lock, probes the new
 * settings outside it, then swaps the old device in its ancestor folder for a new one with the
 * same id. Each failure is a DeviceEditException carrying a Consts code, logged and rethrown.
 */
package com.norteto.cms.core.device;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.norteto.acl.api.AclDao;
import com.norteto.acl.api.User;
import com.norteto.acl.api.UserUtils;
import com.norteto.cms.core.connect.ConnectionManager;
import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Connectable;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.DeviceFolder;
import com.norteto.cms.device.api.Devices;
import com.norteto.cms.device.api.Model;
import com.norteto.cms.device.api.Panel;
import com.norteto.cms.device.api.Partition;
import com.norteto.cms.device.api.PluginValidator;
import com.norteto.cms.device.api.Server;
import com.norteto.cms.device.api.WorldFolder;
import com.norteto.cms.device.util.IdUtils;
import com.norteto.cms.device.util.WorldUtils;
import com.norteto.cms.license.api.License;
import com.norteto.cms.license.api.TokenStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceTreeEditorImpl implements DeviceTreeEditor {

    private static final Logger log = LoggerFactory.getLogger(DeviceTreeEditorImpl.class);

    /**
     * Privilege that every add, edit and remove path checks on the user before touching the tree.
     */
    private static final String TREE_EDIT_PERM = "system_tree.dev_edit";

    /**
     * Folder used by the overloads that take no folder argument.
     */
    private final DeviceFolder root;
    private final TokenStore tokens;
    private final ConnectionManager connectionManager;

    public DeviceTreeEditorImpl() {
        // The root is the world folder registered under "com-norteto-cms". The overloads without a
        // folder therefore add to and remove from that folder.
        this((DeviceFolder) Lookups.forPath("com-norteto-cms").lookup(WorldFolder.class));
    }

    @VisibleForTesting
    DeviceTreeEditorImpl(DeviceFolder root) {
        // Lets a test supply its own root folder while keeping the default license token store and
        // connection manager.
        this(root, License.tokens(), ConnectionManager.getDefault());
    }

    private DeviceTreeEditorImpl(DeviceFolder root,
                                  TokenStore tokens,
                                  ConnectionManager connectionManager) {
        this.root = root;
        this.tokens = tokens;
        this.connectionManager = connectionManager;
    }

    /**
     * The privilege check comes first, so a user without it gets NO_USER_PERMISSION even when no
     * device types are available; NO_LICENSE is returned only to a privileged user when the
     * available type set is empty.
     */
    public synchronized int canAddConnectable(User who) {
        if (!who.hasPrivilege(TREE_EDIT_PERM)) return Consts.NO_USER_PERMISSION;
        if (Devices.getAvailableTypes().isEmpty()) return Consts.NO_LICENSE;
        return Consts.OK;
    }

    /**
     * Both the tree-edit privilege and visibility of this device are needed; a missing one of
     * either gives NO_USER_PERMISSION.
     */
    public synchronized int canEditDevice(Device d, User who) {
        return who.hasPrivilege(TREE_EDIT_PERM) && PermissionUtils.canUserSeeDevice(d, who)
                ? Consts.OK : Consts.NO_USER_PERMISSION;
    }

    /**
     * Uses a null id and a live connection test; on success the user's group also gains
     * permissions, but the connectable is not placed in any folder.
     */
    public Connectable probeConnectable(Map settings, User who) throws DeviceEditException {
        return probeConnectable(settings, who, null, true);
    }

    /**
     * Permissions are granted only after creation and the optional probe succeed, so a failed
     * probe leaves the ACL unchanged; exceptions are logged at info level and rethrown as they
     * are.
     */
    private Connectable probeConnectable(Map settings, User who, String id, boolean probeDevice)
            throws DeviceEditException {
        try {
            Connectable connectable = synchConnectableOrThrow(settings, id, who);
            if (probeDevice) doProbeConnectable(connectable);
            addPermissions(connectable, who);
            return connectable;
        } catch (DeviceEditException ex) {
            log.info("Probe connectable failed: {}", ex.getMessage());
            throw ex;
        }
    }

    private void probe(Map settings, User who) throws DeviceEditException {
        // check if the user has the sufficient permissions
        int errCode = canAddConnectable(who);
        if (errCode != Consts.OK)
            throw new DeviceEditException(errCode);
        // check consistency of the settings
        if (settings.containsKey("id"))
            throw new DeviceEditException(Consts.INVALID_SETTINGS);  // we graciously ask you not to set the id
        PluginValidator.Result validationResult = validate(settings);
        // Only the first validation reason is carried in the exception.
        if (!validationResult.isValid())
            throw new DeviceEditException(Consts.INVALID_SETTINGS, validationResult.getReasons().get(0));
    }

    /**
     * Checking and creation share the editor lock, so they cannot interleave with other
     * synchronized tree edits.
     */
    private synchronized Connectable synchConnectableOrThrow(Map settings, String id, User who)
            throws DeviceEditException {
        probe(settings, who); // throws
        return Devices.newConnectable(settings, id);
    }

    /**
     * Blocking connection attempt. On any non-success status the connectable goes to disposeLater
     * before the throw. UNAUTHORIZED and INCOMPATIBLE keep matching codes, and every other status
     * becomes UNREACHABLE.
     */
    private void doProbeConnectable(Connectable connectable) throws DeviceEditException {
        com.norteto.cms.device.api.Device.Status status = connectionManager.tryConnectNow(connectable);
        if (status != Device.Status.SUCCESS) {
            connectionManager.disposeLater(connectable);
            int errCode;
            switch(status) {
                case UNAUTHORIZED:  errCode = Consts.UNAUTHORIZED;
                                    break;
                case INCOMPATIBLE:  errCode = Consts.INCOMPATIBLE;
                                    break;
                default:            errCode = Consts.UNREACHABLE;
            }
            throw new DeviceEditException(errCode);
        }
    }

    /**
     * Wraps each setting as key -> {value: validation type}, using the type's validation map; e.g.
     * {"port": 8080} with a definition mapping "port" to "int" becomes {"port": {8080: "int"}},
     * and a key missing from the definition gets type "".
     */
    private PluginValidator.Result validate(Map<String, Object> settings) throws DeviceEditException {
        try {
            // Each setting is paired with its validation type; keys without a known type get "".
            Object deviceType = settings.get("type");
            Map<String, Object> vMap = new HashMap<String, Object>();
            Map<String, Object> vDef = Devices.validationMap(deviceType);
            for (Map.Entry<String, Object> entry: settings.entrySet()) {
                String key = entry.getKey();
                String keyType = vDef.get(key) == null ? "" : (String) vDef.get(key);
                vMap.put(key, ImmutableMap.of(entry.getValue(), keyType));
            }
            return PluginValidator.getDefault().validate(vMap);
        } catch (IllegalArgumentException ex) {
            log.info("Invalid settings: device type {} unknown", ex.getMessage());
            throw new DeviceEditException(Consts.INVALID_SETTINGS,
                    String.format("Unknown DeviceType %s", ex.getMessage()));
        } catch (Throwable t) {
            log.info("Invalid settings: {}", t.getMessage());
            throw new DeviceEditException(Consts.INVALID_SETTINGS, t);
        }
    }

    /**
     * Adds to the root folder with a generated id and a live connection probe.
     */
    public synchronized Connectable addConnectable(Map settings, User who) throws DeviceEditException {
        return addConnectable(root, settings, who);
    }

    public synchronized Connectable addConnectable(DeviceFolder f, Map settings, User who) throws DeviceEditException {
        return addConnectable(f, settings, who, null, true);
    }

    public synchronized Connectable addConnectable(Map settings, User who, String id, boolean probeDevice)
            throws DeviceEditException {
        return addConnectable(root, settings, who, id, probeDevice);
    }

    /**
     * The folder is modified only after creation, probing and the permission grant have all
     * succeeded.
     */
    public synchronized Connectable addConnectable(DeviceFolder f, Map settings, User who, String id, boolean probeDevice)
            throws DeviceEditException {
        Connectable connectable = probeConnectable(settings, who, id, probeDevice);
        f.add(connectable);
        return connectable;
    }

    /**
     * Users in the root group get nothing added. Otherwise it collects prefix+id for a panel and
     * each of its partitions, for every device (a server's devices, or the connectable itself if
     * it is a device) and each device's channels. A device with two channels yields three
     * permissions.
     */
    private void addPermissions(Connectable connectable, User who) {
        if (UserUtils.rootGroupName().equals(who.getGroup())) return;
        Collection<Device> devices = connectable instanceof Server
                ? ((Server) connectable).getDevices()
                : connectable instanceof Device ? Collections.singleton((Device) connectable) : Collections.<Device>emptyList();
        String prefix = UserUtils.devicePermissionPrefix();
        List<String> permissions = new ArrayList<String>();
        if (connectable instanceof Panel) {
            permissions.add(prefix + ((Panel) connectable).getId());
            for (Partition p : ((Panel) connectable).getPartitions().values()) permissions.add(prefix + IdUtils.partitionId(p));
        }
        for (Device device: devices) {
            permissions.add(prefix + device.getId());
            for (Channel channel: device.getChannels())
                permissions.add(prefix + IdUtils.channelId(channel));
        }
        // Permissions go to the user's group, not to the individual user.
        Lookup.getDefault().lookup(AclDao.class)
                .addPermissions(who.getGroup(), permissions);
    }

    /**
     * Permission and settings checks run under the lock, but the connection probe runs outside it,
     * so other tree edits are not held up during a slow connect.
     */
    public Device editDevice(Device d, Map newSettings, User who) throws DeviceEditException {
        try {
            // check the permissions and sanity first -- it will fail faster than if we connected to
            // the device
            synchronized(this) {
                int errCode = canEditDevice(d, who);
                if (errCode != Consts.OK)
                    throw new DeviceEditException(errCode);
                // check if id was specified, and if it was, that it matches the id of the edited device
                Object id = newSettings.get("id");
                if (id != null && !d.getId().equals(id))
                    throw new DeviceEditException(Consts.INVALID_SETTINGS);
                // check settings sanity TODO: shouldn't this be synched with test connect?
                PluginValidator.Result validationResult = validate(newSettings);
                if (!validationResult.isValid())
                    throw new DeviceEditException(Consts.INVALID_SETTINGS, validationResult.getReasons().get(0));
            }
            // try to connect to the device with new settings immediately
            if (!Devices.probeDevice(newSettings))
                throw new DeviceEditException(Consts.UNREACHABLE);
            // connected successfully -> replace the given device with a
            // newly created one. however, the device may have long dropped out of the device folder
            return doEditDevice(d, newSettings);
        } catch (DeviceEditException ex) {
            log.info("Edit device {} failed: {}", d.getId(), ex.getMessage());
            throw ex;
        }
    }

    @VisibleForTesting
    synchronized Device doEditDevice(Device old, Map newSettings) throws DeviceEditException {
        DeviceFolder fd = WorldUtils.getAncestor(old);
        if (fd == null)
            throw new DeviceEditException(Consts.INVALID_SETTINGS);
        connectionManager.disposeNow(old);
        fd.remove(old);
        Device newDevice = Devices.newDevice(newSettings, old.getId());
        fd.add(newDevice);
        connectionManager.tryConnectLater(newDevice);
        return newDevice;
    }

    public synchronized Device removeDevice(String deviceId, User who) throws DeviceEditException {
        return removeDevice(root, deviceId, who);
    }

    /**
     * Looks only at the direct content of f, not nested folders; a matching model that is not a
     * Device, or no match at all, gives INVALID_SETTINGS.
     */
    public synchronized Device removeDevice(DeviceFolder f, String deviceId, User who) throws DeviceEditException {
        try {
            // make sure that the user has permissions and the deviceID is valid
            if (!who.hasPrivilege(TREE_EDIT_PERM))
                throw new DeviceEditException(Consts.NO_USER_PERMISSION);
            Model model = modelInFolder(f, deviceId);
            Device device = model instanceof Device ? (Device) model : null;
            if (device == null)
                throw new DeviceEditException(Consts.INVALID_SETTINGS);
            // check perms on device
            int errCode = canEditDevice(device, who);
            if (errCode != Consts.OK)
                throw new DeviceEditException(errCode);
            return doRemove(f, device);
        } catch (DeviceEditException ex) {
            log.info("Remove device {} failed: {}", deviceId, ex.getMessage());
            throw ex;
        }
    }

    /**
     * Unlike editing, disposal here is deferred, so removal from the folder does not wait on the
     * connection shutdown.
     */
    private synchronized Device doRemove(DeviceFolder f, Device device) throws DeviceEditException {
        connectionManager.disposeLater(device);
        f.remove(device);
        return device;
    }

    /**
     * Linear scan that skips non-Model entries and returns the first model whose id matches, or
     * null when none does.
     */
    private static Model modelInFolder(DeviceFolder f, String id) {
        Model result = null;
        for (Object m : f.getContent())
            if (m instanceof Model) {
                Model model = (Model) m;
                if (model.getId().equals(id)) {
                    result = model;
                    break;
                }
            }
        return result;
    }
}
