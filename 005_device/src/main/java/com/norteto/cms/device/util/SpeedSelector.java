package com.norteto.cms.device.util;

import java.util.Arrays;

/**
 * This helper class is used to navigate through the selected combination of
 * attainable playing speeds.
 */
public class SpeedSelector
{
	private final double[]	speeds;
	private int				idx;

	/**
	 * Constructs a SpeedSelector.
	 * 
	 * @param available
	 *            - the attainable speeds to choose. Must contain 1 (normal
	 *            speed).
	 * @throws IllegalArgumentException
	 *             if available does not contain 1.
	 */
	public SpeedSelector( double... available )
	{
		// Copied so that sorting does not reorder the caller's array, and later edits to it cannot
		// change this selector.
		speeds = available.clone();
		Arrays.sort( speeds );
		// Starts at normal speed: {2, 0.5, 1} sorts to {0.5, 1, 2}, giving idx 1. With duplicate
		// 1s, any one of them may be chosen.
		idx = Arrays.binarySearch( speeds, 1 );
		if ( idx < 0 )
			throw new IllegalArgumentException( "available must contain 1.0" );
	}

	/**
	 * Switches to a faster speed.
	 * 
	 * @return false if already at fastest speed
	 */
	public boolean faster()
	{
		if ( idx < speeds.length - 1 )
		{
			idx++;
			return true;
		}
		else
			return false;
	}

	/**
	 * Switches to a slower speed.
	 * 
	 * @return false if already at slowest speed
	 */
	public boolean slower()
	{
		if ( idx > 0 )
		{
			idx--;
			return true;
		}
		else
			return false;
	}

	/**
	 * Gets the current speed.
	 * 
	 * @return the current speed
	 */
	public double getSpeed()
	{
		return speeds[idx];
	}

	/**
	 * Gets the available speeds.
	 * 
	 * @return the available speeds
	 */
	public double[] getAvailableSpeeds()
	{
		// Returns a copy, so callers cannot alter the sorted order that idx relies on.
		return speeds.clone();
	}
}
