package com.norteto.cms.ui.multistorage;

import java.awt.geom.Point2D;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * the class which contain the functions useful for the graphic elements.
 */
public class UtilitiesStorage {

	// the interval of second in time line
	private static final int SECONDS_PER_DAY = 86400;

	/**
	 * convert the pixel in date
	 * 
	 * @param posX
	 *            - the current position
	 * @param w
	 *            - the width of panel in pixel
	 * @return the date converted
	 */
	public static Date posToDate(int posX, int w, Date date) {

		// The fraction of the width is scaled to 86400 seconds; for example, posX 150 of w 600
		// gives 21600 s, or 06:00. w must be positive.
		long secToAdd = (long) ((double) (posX - 0) / (double) (w - 0) * SECONDS_PER_DAY);

		GregorianCalendar gr = new GregorianCalendar();

		// The offset is added to local midnight of the given date.
		gr.setTimeInMillis(getDateNotTime(date).getTime() + (secToAdd * 1000));

		return gr.getTime();
	}

	/**
	 * returns the point relative to the playback
	 * 
	 * @param date
	 *            - the date to convert
	 * @return the relative point
	 */
	public static Point2D dateToPoint2D(Date date) {

		GregorianCalendar gr = new GregorianCalendar();

		gr.setTime(date);

		// The local time of day as a fraction of 86400 s; for example, 18:00 gives 64800 / 86400 =
		// 0.75. Milliseconds are dropped and y is always 0.
		double valueX = ((double) (timeToSecond(gr.get(GregorianCalendar.HOUR_OF_DAY),
				gr.get(GregorianCalendar.MINUTE),
				gr.get(GregorianCalendar.SECOND))) - 0) / (double) (SECONDS_PER_DAY - 0) * 1;

		return new Point2D.Double(valueX, 0);
	}

	/**
	 * convert the point of absolute in relative point
	 * 
	 * @param x
	 *            - the x of cursor
	 * @param w
	 *            - the width
	 * @return the point converted
	 */
	public static Point2D convertAbsoluteInRelative(int x, int w) {

		// Gives x / w as a fraction; w must be positive.
		double valueX = (((double) x - 0) / (w - 0) * 1);

		return new Point2D.Double(valueX, 0);
	}

	/**
	 * gets the current date incrementing it by one day
	 * 
	 * @return the date
	 * @param flagTime
	 *            - true show the time, false does not show
	 */
	public static Date getDateInc(Date date, boolean flagTime) {
		GregorianCalendar gr = new GregorianCalendar();

		// With flagTime false the result is the next local midnight; with true the time of day is
		// kept.
		gr.setTime(flagTime ? date : getDateNotTime(date));

		// increment the data
		gr.add(GregorianCalendar.DATE, 1);

		return gr.getTime();
	}

	/**
	 * gets the current date decrementing it by one day
	 * 
	 * @return the date
	 * @param flagTime
	 *            - true show the time, false does not show
	 */
	public static Date getDateDec(Date date, boolean flagTime) {
		GregorianCalendar gr = new GregorianCalendar();

		// With flagTime false the result is the previous local midnight; with true the time of day
		// is kept.
		gr.setTime(flagTime ? date : getDateNotTime(date));

		// decrement the data
		gr.add(GregorianCalendar.DATE, -1);

		return gr.getTime();
	}

	/**
	 * Verifies if the 2 dates are the same days, without the hours
	 * 
	 * @param d1
	 *            first date
	 * @param d2
	 *            second date
	 * @return true if is equals, false no
	 */
	public static boolean isEqualsDay(Date d1, Date d2) {
		// Compares the local midnights of both dates; neither may be null.
		return ((getDateNotTime(d2)).equals(getDateNotTime(d1)));
	}

	/**
	 * arrived a specific time to value in second
	 * 
	 * @param hour
	 *            - the hour
	 * @param min
	 *            - the minute
	 * @param sec
	 *            - the second
	 * @return the time in second
	 */
	public static long timeToSecond(int hour, int min, int sec) {
		// Computed in int and then widened; 24:00:00 gives 86400.
		return ((hour * 3600) + (min * 60) + sec);

	}

	/**
	 * change the complete date with date who don't have time
	 * 
	 * @param date
	 *            - the date with times
	 * @return date - the date without time
	 */
	public static Date getDateNotTime(Date date) {
		GregorianCalendar gr = new GregorianCalendar();

		gr.setTimeInMillis(date.getTime());
		// Rebuilding from year, month and day drops hours, minutes, seconds and milliseconds,
		// using the default time zone.
		gr = new GregorianCalendar(gr.get(GregorianCalendar.YEAR), gr
				.get(GregorianCalendar.MONTH), gr
				.get(GregorianCalendar.DAY_OF_MONTH));

		return gr.getTime();
	}
}
