/*
 * Mirrors a node tree and drops every child that accept rejects, so the user sees only the
 * devices, channels, panels, partitions, sensors, inputs and outputs they hold permission for.
 * Each filtered node's lookup replaces the original's Index.Support with a PermissionIndex.
 * Reordering from the filtered view then works on the visible subset, while the original index
 * still receives a permutation of all its nodes.
 */
package com.norteto.cms.ui.device.nodes.filter;

import com.norteto.acl.api.UserUtils;
import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.DeviceOrPanel;
import com.norteto.cms.device.api.Input;
import com.norteto.cms.device.api.Output;
import com.norteto.cms.device.api.Panel;
import com.norteto.cms.device.api.Partition;
import com.norteto.cms.device.api.Sensor;
import com.norteto.cms.device.util.IdUtils;

import java.util.Collection;

import org.openide.nodes.FilterNode;
import org.openide.nodes.Index;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

public class PermissionFilterNode extends FilterNode {
    private static final String PREFIX = UserUtils.devicePermissionPrefix();
    /**
     * parseBoolean yields false for any bundle value other than "true", ignoring case.
     */
    private static final boolean HIDE_SENSORS = Boolean.parseBoolean(NbBundle.getMessage(PermissionFilterNode.class, "hideSensors"));

    public PermissionFilterNode(Node original) {
        super(original, original.isLeaf()? FilterNode.Children.LEAF : new PermissionChildren(original), filterLookup(original));
    }

    private static Lookup filterLookup(Node node) {
        Lookup original = node.getLookup();
        Index.Support index = original.lookup(Index.Support.class);
        if (null != index) {
            // Everything of the found index's concrete class is excluded, and the wrapping
            // PermissionIndex is offered in its place.
            return new ProxyLookup(Lookups.exclude(original, index.getClass()),
                    Lookups.fixed(new PermissionIndex(index)));
        }
        return new ProxyLookup(original);
    }

    /**
     * Types are tested in a fixed order and the first one found decides; a node carrying both a
     * Device and a Channel is judged by the device permission alone. A rejected node's subtree is
     * never built.
     */
    static boolean accept(Node node) {
        Device dev = node.getLookup().lookup(Device.class);
        if (null != dev) {
            return UserUtils.hasUserPrivileges(PREFIX + dev.getId());
        }
        Channel chan = node.getLookup().lookup(Channel.class);
        if (null != chan) {
            return UserUtils.hasUserPrivileges(PREFIX + IdUtils.channelId(chan));
        }
        Sensor sensor = node.getLookup().lookup(Sensor.class);
        if (null != sensor) {
            // A sensor has no permission of its own: it follows its parent's id and is always
            // hidden when HIDE_SENSORS is true.
            return !HIDE_SENSORS && UserUtils.hasUserPrivileges(PREFIX + sensor.getParent().getId());
        }
        Panel panel = node.getLookup().lookup(Panel.class);
        if (null != panel) {
            return UserUtils.hasUserPrivileges(PREFIX + panel.getId());
        }
        Partition partition = node.getLookup().lookup(Partition.class);
        if (null != partition) {
            return UserUtils.hasUserPrivileges(PREFIX + IdUtils.partitionId(partition));
        }
        Input input = node.getLookup().lookup(Input.class);
        if (null != input) {
            // An input is visible if at least one partition of its parent that lists the input's
            // id is permitted; if no partition lists it, it is hidden.
            for(Partition p: (Collection<Partition>) (Collection) input.getParent().getPartitions().values()) {
                if(p.getInputs().contains(input.getId())) {
                    if(UserUtils.hasUserPrivileges(PREFIX + IdUtils.partitionId(p))) {
                        return true;
                    }
                }
            }
            return false;
        }
        Output output = node.getLookup().lookup(Output.class);
        if (null != output) {
            DeviceOrPanel device = output.getParent();
            return UserUtils.hasUserPrivileges(PREFIX + device.getId());
        }

        // Nodes of none of the checked types are always shown.
        return true;
    }

    private static class PermissionChildren extends FilterNode.Children {

        public PermissionChildren(Node org) {
            super(org);
        }

        @Override
        protected Node[] createNodes(Node key) {
            // Permission is checked when a child node is created, so a denied child yields an
            // empty array.
            if(accept(key)) {
                return new Node[]{new PermissionFilterNode(key)};
            }
            return new Node[0];
        }
    }
}
