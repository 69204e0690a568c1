package com.norteto.cms.device.util;

import com.google.common.base.Function;
import com.norteto.cms.device.api.ChangeEventSource;
import com.norteto.cms.device.api.DeviceFolder;
import com.norteto.cms.device.api.DeviceOrPanel;
import com.norteto.cms.device.api.WorldFolder;
import com.norteto.cms.device.impl.FlatWorldObserver;
import com.norteto.cms.device.impl.WorldFlattener;
import com.norteto.cms.device.impl.WorldRecursions;

import java.util.Collection;
import java.util.List;

import org.openide.util.lookup.Lookups;

/**
 * This class is a collections of helper functions to ease with the usage of the
 * device world.
 */
public class WorldUtils
{
	/**
	 * Created lazily on the first startListenFlatWorld and bound to the world current at that
	 * moment. A later setWorldFromOutside does not rebind it.
	 */
	static FlatWorldObserver	observer	= null;
	private static WorldFolder settableWorld = null;

	private WorldUtils()
	{
	}

	/**
	 * Gets the world.
	 * 
	 * @return the world
	 */
	public static WorldFolder getWorld()
	{
		// A world set through setWorldFromOutside takes precedence. Otherwise the lookup is
		// repeated on every call.
		if (settableWorld == null)
		{
			return Lookups.forPath("com-norteto-cms").lookup(WorldFolder.class);
		}
		else
		{
			return settableWorld;
		}
	}

	/**
	 * Devices or panel list.
	 * 
	 * @return the list
	 */
	public static List<DeviceOrPanel> deviceOrPanelList()
	{
		return new WorldFlattener(getWorld()).deviceOrPanelList();
	}

	/**
	 * All zones list.
	 * 
	 * @param folder
	 *            the folder
	 * @return the list
	 */
	public static List<ChangeEventSource> allZonesList(WorldFolder folder)
	{
		return new WorldFlattener(folder).allZonesList();
	}

	/**
	 * All models list.
	 * 
	 * @param folder
	 *            the folder
	 * @return the list
	 */
	public static List<ChangeEventSource> allModelsList(WorldFolder folder)
	{
		return new WorldFlattener(folder).allModelsList();
	}

	/**
	 * Gets the models from ui world.
	 * 
	 * @param <T>
	 *            the generic type
	 * @param klass
	 *            the klass
	 * @return the models from ui world
	 */
	public static <T> Collection<? extends T> getModelsFromUIWorld(Class<T> klass)
	{
		return getModelsFromUIWorld(getWorld(), klass);
	}

	/**
	 * Gets the models from ui world.
	 * 
	 * @param <T>
	 *            the generic type
	 * @param source
	 *            the source
	 * @param klass
	 *            the klass
	 * @return the models from ui world
	 */
	public static <T> Collection<? extends T> getModelsFromUIWorld(ChangeEventSource source,
			Class<T> klass)
	{
		return WorldRecursions.getModelsFromUIWorld(source, klass);
	}

	/**
	 * Applies a function to the models of the given class in the UI world.
	 * 
	 * @param <T>
	 *            the generic type
	 * @param <Void>
	 *            the generic type
	 * @param abort
	 *            the abort flag
	 * @param function
	 *            the function to apply
	 * @param klass
	 *            the klass - which class is affected
	 */
	public static <T, Void> void applyOnModelsFromUIWorld(boolean abort,
			Function<T, Void> function, Class<T> klass)
	{
		applyOnModelsFromUIWorld(getWorld(), abort, function, klass);
	}

	/**
	 * Apply on models from ui world.
	 * 
	 * @param <T>
	 *            the generic type
	 * @param <Void>
	 *            the generic type
	 * @param source
	 *            the source
	 * @param aborted
	 *            the aborted
	 * @param function
	 *            the function
	 * @param klass
	 *            the klass
	 */
	public static <T, Void> void applyOnModelsFromUIWorld(ChangeEventSource source, boolean aborted,
			Function<T, Void> function, Class<T> klass)
	{
		WorldRecursions.applyOnModelsFromUIWorld(source, aborted, function, klass);
	}

	/**
	 * Start listen to the changes in flat world lists. Use if we only need
	 * notification on the flat world!
	 * 
	 * @param listener
	 *            the listener
	 */
	public static void startListenFlatWorld(FlatWorldListener listener)
	{
		if (observer == null)
		{
			observer = new FlatWorldObserver(WorldUtils.getWorld());
		}
		observer.addFlatWorldListener(listener);
	}

	/**
	 * Stop listen flat world.
	 * 
	 * @param listener
	 *            the listener
	 */
	public static void stopListenFlatWorld(FlatWorldListener listener)
	{
		// Requires an earlier startListenFlatWorld; otherwise observer is null and this throws.
		observer.removeFlatWorldListener(listener);
	}

	/**
	 * Find the parent folder - deep search.
	 * 
	 * @param source
	 *            the source
	 * @return DeviceFolder If null, not found
	 */
	public static DeviceFolder getAncestor(ChangeEventSource source)
	{
		// A WorldFolder counts as its own ancestor.
		if (source instanceof WorldFolder)
		{
			return (WorldFolder) source;
		}

		return deepSearchAncestor(getWorld(), source);
	}

	/**
	 * Depth-first through nested DeviceFolders only. The first folder holding the source is
	 * returned, or null when none does.
	 */
	private static DeviceFolder deepSearchAncestor(DeviceFolder folder, ChangeEventSource source)
	{
		DeviceFolder result = null;

		for (Object child : folder.getContent())
		{
			if (child instanceof ChangeEventSource)
			{
				// Identity comparison, so an equal but distinct object is not found.
				if (child == source)
				{
					return folder;
				}
				else if (child instanceof DeviceFolder)
				{
					result = deepSearchAncestor((DeviceFolder) child, source);
					if (result != null)
					{
						return result;
					}
				}
			}
		}

		return result;
	}

	/**
	 * The listener interface for receiving flat world events. This will pass
	 * along the devices or panels that were added or removed.
	 */
	public interface FlatWorldListener
	{
		void deviceOrPanelAdded(DeviceOrPanel device);

		void deviceOrPanelRemoved(DeviceOrPanel device);
	}
	
	/**
	 * Passing null restores the lookup-based world for getWorld.
	 */
	public static void setWorldFromOutside(WorldFolder world)
	{
		settableWorld = world;
	}
}
