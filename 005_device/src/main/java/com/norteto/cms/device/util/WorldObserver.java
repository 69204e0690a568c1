package com.norteto.cms.device.util;

import com.google.common.collect.Lists;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.DeviceFolder;
import com.norteto.cms.device.api.Server;
import com.norteto.cms.device.api.WorldFolder;

import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.util.lookup.Lookups;

/**
 * The Class WorldObserver observes the UI world.<p>
 * 
 * Registers itself as ChangeListener on the folders, servers and devices of the
 * tree (using "addSource", which also clears a previous registration) and
 * collects the actual devices. Change events are forwarded to an optional
 * listener on the event dispatch thread.
 */
public class WorldObserver implements ChangeListener
{
	private final WorldFolder world;
	private List<Device> actualDevices;
	private ChangeListener cl;

	/**
	 * Instantiates a new world observer without listener.
	 */
	public WorldObserver()
	{
		this(null);
	}

	/**
	 * Instantiates a new world observer with listener.
	 * 
	 * @param cl
	 *            the listener which is pinged with a change event on device
	 *            changes
	 */
	public WorldObserver(ChangeListener cl)
	{
		// Looked up once, directly, so a world set through WorldUtils.setWorldFromOutside is not
		// used here.
		world = Lookups.forPath("com-norteto-cms").lookup(WorldFolder.class);
		actualDevices = Lists.newArrayList();
		this.cl = cl;
	}

	/**
	 * @return List of Devices in the UI world
	 */
	public List<Device> getActualDevices()
	{
		// This is the live list, cleared and refilled by parseWorld and reset, not a snapshot.
		return actualDevices;
	}

	/**
	 * Deregisters the listeners and clears the device list.
	 */
	public void reset()
	{
		stopListen(world);
		actualDevices.clear();
	}

	/**
	 * Adds change listeners and parses the whole device tree to collect the
	 * devices.
	 */
	public final void parseWorld()
	{
		// Clearing first keeps repeated parses from collecting devices twice.
		actualDevices.clear();
		navigateTree(world);
	}

	void navigateTree(DeviceFolder folder)
	{
		addSource(folder);

		for (Object o : folder.getContent())
		{
			if (o instanceof Device)
			{
				addSource(o);

				Device d = (Device) o;
				actualDevices.add(d);
			}
			else if (o instanceof Server)
			{
				addSource(o);

				// Only the server's direct devices are registered and collected.
				for (Device d : ((Server) o).getDevices())
				{
					addSource(d);
					actualDevices.add(d);
				}
			}
			else if (o instanceof DeviceFolder)
			{
				navigateTree((DeviceFolder) o);
			}
		}
	}

	/**
	 * Removing before adding keeps one registration per source, so parseWorld can be called
	 * repeatedly without duplicate events.
	 */
	void addSource(Object o)
	{
		if (o instanceof Device)
		{
			Device s = (Device) o;
			s.removeChangeListener(this);
			s.addChangeListener(this);
		}

		if (o instanceof Server)
		{
			Server s = (Server) o;
			s.removeChangeListener(this);
			s.addChangeListener(this);
		}

		if (o instanceof DeviceFolder)
		{
			DeviceFolder f = (DeviceFolder) o;
			f.removeChangeListener(this);
			f.addChangeListener(this);
		}
	}

	void stopListen(DeviceFolder folder)
	{
		removeSource(folder);

		for (Object o : folder.getContent())
		{
			if (o instanceof Device)
			{
				removeSource(o);
			}

			if (o instanceof Server)
			{
				removeSource(o);

				for (Device d : ((Server) o).getDevices())
				{
					removeSource(d);
				}
			}

			if (o instanceof DeviceFolder)
			{
				stopListen((DeviceFolder) o);
			}
		}
	}

	void removeSource(Object o)
	{
		if (o instanceof Device)
		{
			Device s = (Device) o;
			s.removeChangeListener(this);
		}

		if (o instanceof Server)
		{
			Server s = (Server) o;
			s.removeChangeListener(this);
		}

		if (o instanceof DeviceFolder)
		{
			DeviceFolder f = (DeviceFolder) o;
			f.removeChangeListener(this);
		}
	}

	/**
	 * Sets the ChangeListener. Change events are forwarded to it on the event
	 * dispatch thread.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void setListener(final ChangeListener listener)
	{
		// Assigned on the event dispatch thread, the same thread that reads cl in stateChanged.
		// Events queued before this runnable still reach the previous listener.
		SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					cl = listener;
				}
			});
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
	 */
	@Override
	public void stateChanged(final ChangeEvent e)
	{
		// Forwarding is deferred to the event dispatch thread. If no listener is set when the
		// runnable runs, the event is dropped.
		SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					if (cl != null)
					{
						cl.stateChanged(e);
					}
				}
			});
	}
}
