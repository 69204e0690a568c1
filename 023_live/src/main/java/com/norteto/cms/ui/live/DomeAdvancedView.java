package com.norteto.cms.ui.live;

import com.norteto.cms.device.api.Channel;

/**
 * The interface Dome advanced view.
 */
public interface DomeAdvancedView
{
	/**
	 * Listener interface
	 * 
	 */
	public interface Listener
	{

		/**
		 * The panel calls these click callbacks from Swing action listeners and only when a
		 * listener is set.
		 */
		void btnHomeClicked();

		void btnPatternClicked();

		void btnPresetClicked();

		void btnTourClicked();

		/**
		 * Receives the spinner value both from user edits and from setNum.
		 */
		void numChanged(final int value);

		/**
		 * The channel may be null. The model then clears its control and disables the view.
		 */
		void channelChanged(final Channel channel);
	}

	/**
	 * Sets the listener notified of the user's actions on the view.
	 * 
	 * @param listener
	 *            the listener
	 */
	void setListener(final Listener listener);

	/**
	 * Sets the enabled state of the advanced dome panel.
	 * 
	 * @param enabled
	 *            the new enabled state
	 */
	void setEnabled(final boolean enabled);

	/**
	 * Sets the current selected PTZ dome preset/tour/pattern.
	 *
	 * @param num the new num
	 */
	void setNum(final int num);

	/**
	 * Sets the active state of the pattern replay.
	 *
	 * @param active the state of the pattern replay
	 */
	void setPatternActive(final boolean active);

	/**
	 * Sets the active state of the tour replay
	 *
	 * @param active the state of the tour replay
	 */
	void setTourActive(final boolean active);
}
