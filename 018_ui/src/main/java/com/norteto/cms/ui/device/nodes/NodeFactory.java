/*
 * Maps a device-model object to its matching UI node class through a chain of instanceof tests;
 * the class only offers this static method.
 */
package com.norteto.cms.ui.device.nodes;

import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.MapFolder;
import com.norteto.cms.device.api.Sensor;
import com.norteto.cms.device.api.Server;
import com.norteto.cms.device.api.WorldFolder;
import com.norteto.cms.ui.device.nodes.model.ChannelNode;
import com.norteto.cms.ui.device.nodes.model.DeviceNode;
import com.norteto.cms.ui.device.nodes.model.MapNode;
import com.norteto.cms.ui.device.nodes.model.SensorNode;
import com.norteto.cms.ui.device.nodes.model.ServerNode;
import com.norteto.cms.ui.device.nodes.model.WorldNode;

import org.openide.nodes.Node;

public class
    NodeFactory
{
    
    public static Node  getNode(
        final Object    o)
    {
        // The tests run in this order and the first match wins, so an object that implements
        // several of these types gets the node for the earliest one.
        if (o instanceof Channel)
        {
            return new ChannelNode((Channel)o);
        }
        if (o instanceof Device)
        {
            return new DeviceNode((Device)o);
        }
        if (o instanceof MapFolder)
        {
            return new MapNode((MapFolder)o);
        }
        if (o instanceof Sensor)
        {
            return new SensorNode((Sensor)o);
        }
        if (o instanceof Server)
        {
            return new ServerNode((Server)o);
        }
        if (o instanceof WorldFolder)
        {
            return new WorldNode((WorldFolder)o);
        }
        // Any other type throws a ClassCastException that names its class; a null argument fails
        // every test and then throws a NullPointerException from getClass.
        throw new ClassCastException(o.getClass().toString());
    }
    
    // Class definition ---------------------------------------------------
    
    private NodeFactory()
    {
    }

}
