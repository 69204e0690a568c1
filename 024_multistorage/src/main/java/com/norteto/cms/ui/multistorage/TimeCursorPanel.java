package com.norteto.cms.ui.multistorage;

import com.norteto.cms.device.api.PlaybackControl;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * the jpanel that contain the cursor of player
 * 
 */
public class TimeCursorPanel extends JPanel {

	// the cursor of player
	private Line2D.Double cursorPlayer = new Line2D.Double(0, 0, 0, 0);
	// the player
	private PlaybackControl playbackControl;
	// if the panel is enable or no
	private boolean flagOn = true;
	// the cursor of line time
	private Point2D cursor;

	public TimeCursorPanel() {
		super();
		addMouseListener(new MouseListenerTimeLine());
		initComponents();

	}

	/**
	 * initial the components
	 * 
	 */
	private void initComponents() {
	}

	/**
	 * set the player that working on record
	 * 
	 * @param playbackControl
	 *            - the player
	 */
	public void setPlayer(PlaybackControl playbackControl) {
		this.playbackControl = playbackControl;
		// The cursor starts at the player's current play date, so it is drawn as soon as a player
		// is set.
		this.cursor = UtilitiesStorage.dateToPoint2D(this.playbackControl
				.getPlayDate());
	}

	/**
	 * update the cursor based on date
	 * 
	 * @param date
	 *            - the date of the cursor
	 */
	public void updateCursorFromDate(Date date) {
		cursor = UtilitiesStorage.dateToPoint2D(date);
		this.repaint();
	}

	/**
	 * visualize the cursor
	 * 
	 * @param x
	 *            - the x coordinate in panel
	 * @param y
	 *            - the y coordinate in panel
	 */
	private void updateCursor(int x, int y) {
		// Keeps y1 at 0 and moves both ends to x, giving a vertical line from the top of the panel
		// down to y.
		cursorPlayer.setLine(x, cursorPlayer.y1, x, y);
	}

	/**
	 * update cursor after user jump
	 * 
	 * @param posX
	 *            - the x position in panel
	 */
	private void updateCursorAfterJump(int posX) {
		// The cursor is stored as a fraction of the width (0 to 1), so it keeps its place when the
		// panel is resized.
		this.cursor = UtilitiesStorage.convertAbsoluteInRelative(posX,
				this.getWidth());
		this.repaint();
	}

	/**
	 * jump in record to pixel
	 * 
	 * @param posX
	 *            - the position of record
	 */
	private void jumpCursor(int posX) {
		// Keeps the day of the current play date and replaces its time with the clicked position;
		// for example, x 300 of 600 gives 12:00.
		Date date = UtilitiesStorage.posToDate(posX, this.getWidth(),
				playbackControl.getPlayDate());
		// The jump runs off the event thread, so a slow player call does not block painting or
		// input.
		new JumpWorker(date, posX).execute();
	}

	/**
	 * the thread that jump cursor
	 * 
	 */
	private class JumpWorker extends SwingWorker<Void, Void> {

		private final Date date;
		private final int posX;

		public JumpWorker(Date date, int posX) {
			super();
			this.date = date;
			this.posX = posX;
		}

		@Override
		protected Void doInBackground() throws Exception {
			playbackControl.jump(date);
			return null;
		}
	}

	/**
	 * the mouse listener of line jump
	 * 
	 */
	private class MouseListenerTimeLine extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// Only a double click acts, and only while the panel is enabled and a player is set.
			if (e.getClickCount() == 2 && flagOn
					&& playbackControl != null) {
				jumpCursor(e.getX());
			}
		}
	}

	@Override
	public void paintComponent(Graphics g) {
		// While disabled, nothing is painted, not even the background.
		if (flagOn) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g;
			// no cursor until a player is set
			if (cursor != null) {
				// Turns the fraction into a pixel x and stretches the line over the full height.
				updateCursor((int) (cursor.getX() * getWidth()), getHeight());
				g2.draw(cursorPlayer);
			}
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Only switches cursor drawing and jumping on or off, then repaints.
		flagOn = enabled;
		this.repaint();
	}
}
