/*
 * Turns transferred data into live views. It accepts only the channel and device flavors;
 * convertData builds one ChannelViewProvider for a single channel, or one for each channel found
 * under a device.
 */
package com.norteto.cms.ui.live;

import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.util.WorldUtils;
import com.norteto.ui.multipanel.ViewConverter;
import com.norteto.ui.multipanel.ViewProvider;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class ChannelViewConverter.
 */
public class ChannelViewConverter implements ViewConverter
{

	/** The Constant CHANNEL_FLAVOR. */
	private static final DataFlavor CHANNEL_FLAVOR = new DataFlavor(Channel.class,
			null);

	/** The Constant DEVICE_FLAVOR. */
	private static final DataFlavor DEVICE_FLAVOR = new DataFlavor(Device.class,
			null);

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norteto.ui.multipanel.ViewConverter#canConvert(java.awt.datatransfer
	 * .DataFlavor)
	 */
	@Override
	public boolean canConvert(final DataFlavor flavor)
	{
		// Flavors are compared for equality against the two fixed flavors, so any other flavor
		// returns false.
		return flavor.equals(CHANNEL_FLAVOR) || flavor.equals(DEVICE_FLAVOR);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norteto.ui.multipanel.ViewConverter#convertData(java.lang.Object)
	 */
	@Override
	public List<ViewProvider> convertData(final Object data)
	{
		final List<ViewProvider> toReturn = new ArrayList<>();
		if (data instanceof Channel)
		{
			toReturn.add(new ChannelViewProvider((Channel) data));
		}
		else
		{
			// Any data that is not a Channel is cast to Device. A device with no channels gives an
			// empty list.
			for (Channel channel : WorldUtils.getModelsFromUIWorld(
					(Device) data, Channel.class))
			{
				toReturn.add(new ChannelViewProvider(channel));
			}
		}
		return toReturn;
	}

}
