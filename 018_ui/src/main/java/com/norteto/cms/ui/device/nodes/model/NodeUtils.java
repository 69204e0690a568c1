/*
 * Static helpers for the device tree nodes. They check whether a node sits directly under a
 * FolderNode and build permission ids by adding the device permission prefix to a device id or a
 * channel id. They also decide whether a model's whole subtree is visible: servers and panels are,
 * and devices are left to a shared DevicePermHelper. Finally, they test recursively whether a
 * device or folder is wholly covered by a collection of models.
 */
package com.norteto.cms.ui.device.nodes.model;

import com.google.common.base.Preconditions;
import com.norteto.acl.api.UserUtils;
import com.norteto.cms.device.api.ChangeEventSource;
import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.DeviceFolder;
import com.norteto.cms.device.api.Panel;
import com.norteto.cms.device.api.Server;
import com.norteto.cms.device.util.IdUtils;
import com.norteto.cms.ui.device.nodes.filter.DevicePermHelper;

import java.util.Collection;
import java.util.List;

import org.openide.nodes.Node;

final class NodeUtils {

    public static final String ICON_BASE =
            "com/norteto/cms/ui/device/nodes/icons/"; //NOI18N
    
    
    /**
     * One shared helper instance; canSeeAllSubTree uses it for every device check.
     */
    private static final DevicePermHelper helper = new DevicePermHelper();
    /**
     * Prefix of the device permission ids
     */
    private static String PREFIX = UserUtils.devicePermissionPrefix();
    
    private NodeUtils() {
    }
    
    /**
     * True only when the direct parent is a FolderNode; a node with no parent gives false, because
     * instanceof on null is false.
     */
    public static boolean isSonOfFolder(final Node node) {
        final Node parent = node.getParentNode();
        
        if (parent instanceof FolderNode) {
            return true;
        } else {
            return false;
        }
    }
    
    public static String nodePermission(final BaseNode<ChangeEventSource> node) {
        return modelPermission(node.getModel());
    }
    
    /**
     * A Device uses its own id, and a Channel uses the id built by IdUtils.channelId. Any other
     * model, null included, throws IllegalArgumentException, so callers must pass only devices or
     * channels.
     */
    public static String modelPermission(final ChangeEventSource model) {
        
        if (model instanceof Device) {
            return PREFIX + ((Device)model).getId();
        } else if (model instanceof Channel) {
            return PREFIX + IdUtils.channelId((Channel)model);
        } else {
            // Exception
            throw new IllegalArgumentException("No permission-id for target node");
        }
    }
    
    /**
     * Servers and panels are always fully visible. Any other model, null included, must be a
     * Device, or Guava's checkArgument throws IllegalArgumentException.
     */
    public static boolean canSeeAllSubTree(final ChangeEventSource model) {
        
        if (model instanceof Server) {
            return true;
        } else if (model instanceof Panel) {
            return true;
        } else {
            Preconditions.checkArgument(model instanceof Device);
        }
        
        return helper.canSeeAllDevice((Device)model);
    }
    
    /**
     * A device counts only if it and every one of its channels are in models. For example, a
     * device with channels A and B against {device, A} gives false. A folder counts only if every
     * content item is a ChangeEventSource that is itself contained, so an empty folder gives true.
     * Any other model gives false.
     */
    static boolean isContained(final ChangeEventSource model,
                               final Collection<? extends ChangeEventSource> models) {

        if (model instanceof Device) {
            final Device device = (Device) model;
            if (!models.contains(model)) {
                return false;
            }
            for (Channel ch: device.getChannels()) {
                if (!models.contains(ch)) {
                    return false;
                }
            }
            return true;
        }
        
        if (model instanceof DeviceFolder) {
            for (Object m: ((DeviceFolder)model).getContent()) {
                if (!(m instanceof ChangeEventSource) || !isContained((ChangeEventSource) m, models)) {
                    return false;
                }
            }
            return true;
        }
        
        return false;
    }
}
