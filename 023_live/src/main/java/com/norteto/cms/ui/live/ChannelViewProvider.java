/*
 * Supplies one channel's live video to a multi-panel view, together with its caption, its border
 * color and a lookup holding the channel. When blinking borders are configured, alarm transitions
 * add this object to the shared blink scheduler or remove it, and each blink tick flips the border
 * flag and notifies change listeners. Serialization writes only the channel id and rebuilds a
 * provider from it when read, subject to the user's privilege. Start and stop events of the stream
 * are logged through a shared per-channel simplifier.
 */
package com.norteto.cms.ui.live;

import com.norteto.acl.api.UserUtils;
import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.VideoStream;
import com.norteto.cms.device.api.VideoStreamAdapter;
import com.norteto.cms.device.util.IdUtils;
import com.norteto.cms.ui.device.alarms.AlarmStateHelper;
import com.norteto.cms.ui.device.alarms.AlarmStateListener;
import com.norteto.cms.ui.device.alarms.BlinkStateListener;
import com.norteto.cms.ui.device.alarms.BlinkStateScheduler;
import com.norteto.cms.ui.videopanel.VideoComponent;
import com.norteto.ui.multipanel.ViewProvider;
import com.norteto.util.thread.ActionSimplifier;

import java.awt.Color;
import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import org.openide.util.ChangeSupport;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.lookup.Lookups;

/**
 * The Class ChannelViewProvider.
 */
public final class ChannelViewProvider implements ViewProvider, Serializable,
		AlarmStateListener, BlinkStateListener
{

	/** The Constant BLINKING_BORDER_ON_ALARM. */
	private static final boolean BLINKING_BORDER_ON_ALARM = Boolean.parseBoolean(NbBundle
			.getMessage(ChannelViewProvider.class, "blinkingBorderOnAlarm"));

	/** The Constant LOG_SIMPLIFIER. */
	private static final ActionSimplifier<Channel, String> LOG_SIMPLIFIER = new ActionSimplifier<>(
			1, TimeUnit.SECONDS, (Channel key, String older, String newer) -> {
				// discover if channel is switched on/off quickly
				if ("video.stoplive".equals(older) && "video.startlive".equals(newer))
					return ActionSimplifier.ComparationResult.KEEP_NONE;
				else
					return ActionSimplifier.ComparationResult.KEEP_BOTH;
			});

	/** The change support. */
	private final ChangeSupport changeSupport = new ChangeSupport(this);

	/** The channel. */
	private final Channel channel;

	/** The channel id. */
	private final String channelId;

	/** The lookup. */
	private final Lookup lookup;

	/** The alarm state. */
	private boolean alarmed;

	/** The border state. */
	private boolean borderIsAlarmed;

	/**
	 * Instantiates a new channel view provider.
	 * 
	 * @param channel
	 *            the channel
	 */
	public ChannelViewProvider(final Channel channel)
	{
		this.channel = channel;
		// The id is computed once here because writeReplace serializes it in place of the channel.
		this.channelId = IdUtils.channelId(channel);
		this.lookup = Lookups.fixed(channel);
		// Registration of the alarm helper is deferred to the Swing event thread with invokeLater.
		// When the bundle flag is false, this constructor registers nothing, and the border stays
		// black.
		if (BLINKING_BORDER_ON_ALARM)
			SwingUtilities.invokeLater(new AlarmStateHelper(channel, this)::register);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norteto.ui.multipanel.ViewProvider#getComponent()
	 */
	@Override
	public JComponent getComponent()
	{
		// A new component is built on every call, and each call attaches another Logger to the
		// live stream.
		final VideoComponent component = new VideoComponent();
		try
		{
			final VideoStream liveVideoStream = channel.getLiveVideoStream();
			liveVideoStream.addVideoStreamListener(new Logger());
			component.setVideoStreamProvider(liveVideoStream, channel);
		}
		catch (Exception e)
		{
			// Any failure while getting or wiring the stream is only reported. The component is
			// still returned, with no stream provider if the failure happened before
			// setVideoStreamProvider.
			Exceptions.printStackTrace(e);
		}
		return component;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norteto.ui.multipanel.ViewProvider#getOverlayText()
	 */
	@Override
	public String getOverlayText()
	{
		// Caption example: a disabled channel named Ch2 on a non-camera device named Recorder
		// gives "[disabled] Ch2 Recorder". For a camera, only the device name follows the optional
		// prefix.
		final Device device = channel.getParent();
		final StringBuilder builder = new StringBuilder();
		if (!channel.isEnabled())
			builder.append("[disabled] ");
		if (!device.isCamera())
			builder.append(channel.getName()).append(' ');
		builder.append(device.getName());
		return builder.toString();
	}

	@Override
	public Color getBorderColor()
	{
		// The border is red only while the blink flag is on, so an alarmed view alternates between
		// red and black as blink ticks arrive.
		return borderIsAlarmed ? Color.RED : Color.BLACK;
	}

	@Override
	public boolean forceBorderColor()
	{
		return borderIsAlarmed;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norteto.ui.multipanel.ViewProvider#getLookup()
	 */
	@Override
	public Lookup getLookup()
	{
		return lookup;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norteto.cms.ui.device.alarms.AlarmStateListener#setAlarmState(
	 * boolean)
	 */
	@Override
	public void setAlarmState(boolean on)
	{
		// Only transitions act. A repeated true does not add the listener twice, and a repeated
		// false does not remove it twice.
		if (on != alarmed)
		{
			alarmed = on;
			if (on)
				BlinkStateScheduler.getDefault().addBlinkStateListener(this);
			else
				BlinkStateScheduler.getDefault().removeBlinkStateListener(this);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norteto.cms.ui.device.alarms.BlinkStateListener#setBlinkState(
	 * boolean)
	 */
	@Override
	public void setBlinkState(boolean on)
	{
		// Change listeners are notified on every tick, even when the value is unchanged.
		borderIsAlarmed = on;
		changeSupport.fireChange();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norteto.ui.multipanel.ViewProvider#addChangeListener(javax.swing.
	 * event.ChangeListener)
	 */
	@Override
	public void addChangeListener(final ChangeListener listener)
	{
		changeSupport.addChangeListener(listener);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norteto.ui.multipanel.ViewProvider#removeChangeListener(javax.
	 * swing.event.ChangeListener)
	 */
	@Override
	public void removeChangeListener(final ChangeListener listener)
	{
		changeSupport.removeChangeListener(listener);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj)
	{
		// Equality depends on the channel alone, so two providers for the same channel are equal
		// whatever their border state.
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final ChannelViewProvider other = (ChannelViewProvider) obj;
		if (channel != other.channel && (channel == null || !channel.equals(other.channel)))
			return false;
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// The hash matches equals by using only the channel. For a channel hash h the result is 67
		// * 5 + h = 335 + h, or 335 when the channel is null.
		int hash = 5;
		hash = 67 * hash + (channel != null ? channel.hashCode() : 0);
		return hash;
	}

	/**
	 * Write replace.
	 * 
	 * @return the object
	 */
	private Object writeReplace()
	{
		// Serialization substitutes a ChannelPath holding just the id, so the channel object
		// itself is not written.
		return new ChannelPath(channelId);
	}

	/**
	 * The Class ChannelPath.
	 */
	private static class ChannelPath implements Serializable
	{

		/** The Constant serialVersionUID. */
		private static final long serialVersionUID = 5115343120343023768L;

		/** The path. */
		private final String path;

		/**
		 * Instantiates a new channel path.
		 * 
		 * @param path
		 *            the path
		 */
		ChannelPath(final String path)
		{
			this.path = path;
		}

		/**
		 * Read resolve.
		 * 
		 * @return the object
		 */
		public Object readResolve()
		{
			// Resolution yields null when the id no longer maps to a channel, or when the user
			// lacks the permission formed from the device prefix plus the channel id. Otherwise a
			// fresh provider is built, which repeats the alarm registration.
			Channel channel = IdUtils.getChannelById(path);
			if (channel != null)
			{
				// check the user's permission on the channel
				if(!UserUtils.hasUserPrivileges(
					UserUtils.devicePermissionPrefix() + IdUtils.channelId(channel)
				)) return null;
				return new ChannelViewProvider(channel);
			}
			else
			{
				return null;
			}
		}
	}

	/**
	 * The Class Logger.
	 */
	private class Logger extends VideoStreamAdapter
	{

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.norteto.cms.device.api.VideoStreamAdapter#streamStart()
		 */
		@Override
		public void streamStart()
		{
			// The channel is the simplifier key. For a stop followed by a start on the same
			// channel the comparator returns KEEP_NONE; every other pair returns KEEP_BOTH.
			LOG_SIMPLIFIER.execute(channel, "video.startlive", () -> {
				ActivityLoggers.getDefaultGuiLogger()
						.logActivity("video.startlive", channel, null);
			});
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.norteto.cms.device.api.VideoStreamAdapter#streamRestart()
		 */
		@Override
		public void streamRestart()
		{
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.norteto.cms.device.api.VideoStreamAdapter#streamStop()
		 */
		@Override
		public void streamStop()
		{
			// Stop events pass through the same simplifier, and a stop is the older half of the
			// pair the comparator rejects.
			LOG_SIMPLIFIER.execute(channel, "video.stoplive", () -> {
				ActivityLoggers.getDefaultGuiLogger().logActivity("video.stoplive", channel, null);
			});
		}

	}

}
