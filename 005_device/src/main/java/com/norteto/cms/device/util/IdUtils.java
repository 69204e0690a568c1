/*
 * IdUtils builds and resolves composite ids of the form "ownerId#childId" for channels, sensors,
 * partitions, inputs and outputs, where the owner is a device or panel. A lookup flattens the
 * given world folder with WorldFlattener and scans it for the owner whose id equals the part
 * before '#'. It then picks the child named by the part after '#'. Overloads without a folder use
 * WorldUtils.getWorld(). Zones are found by recursion from the folder's root zone instead.
 */
package com.norteto.cms.device.util;

import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.DeviceOrPanel;
import com.norteto.cms.device.api.Input;
import com.norteto.cms.device.api.Model;
import com.norteto.cms.device.api.Output;
import com.norteto.cms.device.api.Panel;
import com.norteto.cms.device.api.Partition;
import com.norteto.cms.device.api.Sensor;
import com.norteto.cms.device.api.WorldFolder;
import com.norteto.cms.device.api.Zone;
import com.norteto.cms.device.impl.WorldFlattener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is a collections of helper functions to ease with the usage of the
 * unique ids for the items of the device world.
 */
public class IdUtils
{
	/**
	 * Both groups are greedy, so the split falls at the last '#': "a#b#c" gives owner "a#b" and
	 * child "c". Both sides must be non-empty, so "#c" and "a#" do not match.
	 */
	private static Pattern	CHANNEL_ID	= Pattern.compile( "^(.+)#(.+)$" );

	private IdUtils()
	{
	}

	public static Device getDeviceById( WorldFolder folder, String deviceId )
	{
		// The world is flattened again on every call, so each lookup is a full linear scan. The
		// first device with an equal id wins, and panels are skipped even if their id matches.
		for ( DeviceOrPanel deviceOrPanel : new WorldFlattener( folder ).deviceOrPanelList() )
		{
			assert deviceOrPanel.getId() != null;
			if ( deviceOrPanel instanceof Device )
			{
				Device dev = (Device) deviceOrPanel;
				if ( dev.getId().equals( deviceId ) )
				{
					return dev;
				}
			}
		}

		return null;
	}
	
	public static Device getDeviceById( String deviceId )
	{
		return getDeviceById(WorldUtils.getWorld(), deviceId);
	}

	public static String channelId( Channel ch )
	{
		assert ch.getParent().getId() != null;
		// This id parses back through getChannelById only while the channel id holds no '#'. For
		// example, "d" and "x#y" give "d#x#y", which splits into "d#x" and "y".
		return ch.getParent().getId() + "#" + ch.getId();
	}

	public static Channel getChannelById( WorldFolder folder, String channelId )
	{
		Channel res = null;
		Matcher m = CHANNEL_ID.matcher( channelId );
		if ( m.matches() )
		{
			Device device = getDeviceById( folder, m.group( 1 ) );
			if ( device != null )
				res = device.getChannel( m.group( 2 ) );
		}
		return res;
	}
	
	public static Channel getChannelById(String id)
	{
		return getChannelById(WorldUtils.getWorld(), id);
	}

	public static String sensorId( Sensor s )
	{
		assert s.getParent().getId() != null;
		return s.getParent().getId() + "#" + s.getId();
	}

	public static Panel getPanelById( WorldFolder folder, String panelId )
	{
		for ( DeviceOrPanel deviceOrPanel : new WorldFlattener( folder ).deviceOrPanelList() )
		{
			assert deviceOrPanel.getId() != null;
			if ( deviceOrPanel instanceof Panel )
			{
				Panel panel = (Panel) deviceOrPanel;
				if ( panel.getId().equals( panelId ) )
				{
					return panel;
				}
			}
		}
		return null;
	}

	public static String partitionId( Partition partition )
	{
		assert partition.getPanel().getId() != null;
		return partition.getPanel().getId() + "#" + partition.getId();
	}

	public static Partition getPartitionById( WorldFolder folder, String partitionId )
	{
		// Each partition's own getId() is compared here, not the key of the partitions map.
		Matcher m = Pattern.compile( "^(.+)#(.+)$" ).matcher( partitionId );
		if ( m.matches() )
		{
			Panel panel = getPanelById( folder, m.group( 1 ) );
			if ( panel != null )
			{
				for ( Partition p : panel.getPartitions().values() )
				{
					if ( p.getId().equals( m.group( 2 ) ) )
					{
						return p;
					}
				}
			}
		}
		return null;
	}

	public static String inputId( Input input )
	{
		assert input.getParent().getId() != null;
		return input.getParent().getId() + "#" + input.getId();
	}

	public static Input getInputById( WorldFolder folder, String inputId )
	{
		Matcher m = Pattern.compile( "^(.+)#(.+)$" ).matcher( inputId );
		if ( m.matches() )
		{
			Panel panel = getPanelById( folder, m.group( 1 ) );
			if ( panel != null )
			{
				for ( Input p : panel.getInputs().values() )
				{
					if ( p.getId().equals( m.group( 2 ) ) )
					{
						return p;
					}
				}
			}
		}
		return null;
	}

	public static String outputId( Output output )
	{
		assert output.getParent().getId() != null;
		return output.getParent().getId() + "#" + output.getId();
	}

	public static Output getOutputById( WorldFolder folder, String outputId )
	{
		// Device Output id = deviceID#outputId
		Matcher m = Pattern.compile( "^(.+)#(.+)$" ).matcher( outputId );
		if ( m.matches() )
		{
			Device device = getDeviceById( folder, m.group( 1 ) );
			if ( device != null )
			{
				// Devices are tried before panels. If a device with this id exists, its result is
				// returned even when null, and a panel with the same id is never consulted.
				return device.getOutput( m.group( 2 ) );
			}

			Panel panel = getPanelById( folder, m.group( 1 ) );
			if ( panel != null )
			{
				return panel.getOutputs().get( m.group( 2 ) );
			}
		}
		return null;
	}

	public static Zone getZoneById( WorldFolder folder, String zoneId )
	{
		return getZoneById( folder.getRootZone(), zoneId );
	}
	
	public static Zone getZoneById( String zoneId )
	{
		return getZoneById( WorldUtils.getWorld(), zoneId );
	}

	private static Zone getZoneById( Zone zone, String zoneId )
	{
		// The search is depth-first and checks a zone before its children. The loop breaks at the
		// first child subtree that yields a match. Content that is not a Zone is ignored, so zones
		// nested under other model types are not found.
		if ( zoneId.equals( zone.getId() ) )
			return zone;

		Zone res = null;
		for ( Model child : zone.getContent() )
		{
			if ( child instanceof Zone )
				if ( (res = getZoneById( (Zone) child, zoneId )) != null )
					break;
		}
		return res;
	}
}
