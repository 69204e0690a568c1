/*
 * Checks that PermissionFilterNode hides device nodes the logged-in user may not see, while
 * keeping a node that carries no device. The test replaces the registered logged-in user with an
 * Operator whose only privilege is "device.D1". It then wraps a parent holding two device nodes
 * and a plain folder, and compares the visible names in order.
 */
package com.norteto.cms.ui.device.nodes.filter;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableMap;
import com.norteto.acl.api.User;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.Devices;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.openide.filesystems.FileUtil;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.lookup.Lookups;

public class PermissionFilterNodeTest {

    /** A user allowed to see device D1 only. */
    private static class Operator extends User {
        Operator() {
            super("op", "op");
        }

        @Override
        public boolean hasPrivilege(String privilege) {
            // Every other privilege string, including "device.D2", is refused.
            return "device.D1".equals(privilege);
        }
    }

    @Test
    public void hidesDevicesTheUserHasNoPermissionFor() throws Exception {
        Children.Array children = new Children.Array();
        // The folder node has an empty lookup, so it carries no Device.
        children.add(new Node[]{deviceNode("D1"), deviceNode("D2"), named(new AbstractNode(Children.LEAF), "folder")});
        // the logged-in user is the instance under com-norteto-acl
        FileUtil.getConfigFile("com-norteto-acl/com-norteto-acl-impl-LoggedInUser.instance").delete();
        // The instanceCreate attribute makes this config file yield the Operator object itself
        // when it is looked up as an instance.
        FileUtil.getConfigFile("com-norteto-acl").createData("op.instance").setAttribute("instanceCreate", new Operator());
        Node filtered = new PermissionFilterNode(new AbstractNode(children));

        List<String> visible = new ArrayList<>();
        // getNodes(true) waits until the children are computed, so the list is complete before the
        // assertion.
        for (Node n : filtered.getChildren().getNodes(true)) {
            visible.add(n.getName());
        }
        assertEquals(List.of("D1", "folder"), visible);
    }

    private static Node deviceNode(String id) {
        Device device = Devices.newDevice(ImmutableMap.of("type", "mjpeg", "url", "http://127.0.0.1:1/"), id);
        // The Device sits in the node's lookup, and the node is named with the same id it was
        // created with.
        return named(new AbstractNode(Children.LEAF, Lookups.singleton(device)), id);
    }

    private static Node named(AbstractNode node, String name) {
        node.setName(name);
        return node;
    }
}
