package com.norteto.cms.ui.multistorage;

import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.StorageTimeline;
import com.norteto.cms.device.util.WorldUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * the panel of time line
 * 
 */
public class TimeLinePanel extends JPanel {
	/**
	 * the interval of second in time line
	 */
	private static final int SECONDS_PER_DAY = 86400;

	// the jpanel of cursor
	private TimeCursorPanel panelLine;

	// the jpanel of valid time
	private List<TimeLineRecordComponent> timelineArray = new ArrayList<TimeLineRecordComponent>();
	// the channel number of each row
	private List<Integer> rowChannels = new ArrayList<Integer>();
	// the selected date
	private Date date;

	// the listener of storage model
	private StorageChangeListener listenerStorage;

	// the current side displayed
	private Device device;

	/** Creates new form TimeLine */
	public TimeLinePanel() {
		initComponents();
		initComponentsTimeLine();
	}

	private void initComponents() {
	}

	/**
	 * It builds all the panel.
	 * 
	 * @param storage
	 */
	public void buildTimeline(DeviceStorage storage) {
		// The devices are compared by reference. For the same device only the intervals for the
		// new date are reloaded, and the rows and listener are kept.
		if (this.device == storage.getDevice()) {
			updateDateTimeline(storage.getDate());
		} else {
			StorageTimeline model = storage.getDevice().getStorageTimeline();

			// Rows exist only after an earlier device was built. Only then is the old listener
			// removed from that device's timeline, so its changes stop updating these rows.
			if (timelineArray.size() != 0) {
				device.getStorageTimeline().removeChangeListener(
						listenerStorage);
				timelineArray.clear();
				rowChannels.clear();
			}

			this.device = storage.getDevice();
			this.date = storage.getDate();

			// Old rows are taken off the cursor panel before this device's rows are added.
			panelLine.removeAll();

			panelLine.setPlayer(storage.getDevice().getPlaybackControl());

			listenerStorage = new StorageChangeListener();

			model.addChangeListener(listenerStorage);

			// Adds one row per channel, in the order returned, with intervals from local midnight
			// of the selected day to the next midnight.
			for (Channel currentElement : WorldUtils.getModelsFromUIWorld(
					storage.getDevice(), Channel.class)) {

				TimeLineRecordComponent currentPanel = new TimeLineRecordComponent(
						model.getIntervals(currentElement.getNumber(),
								UtilitiesStorage.getDateNotTime(storage.getDate()),
								UtilitiesStorage.getDateInc(storage.getDate(), false)));

				timelineArray.add(currentPanel);
				rowChannels.add(currentElement.getNumber());
				panelLine.add(currentPanel);

				// Rows start disabled and paint nothing until they are enabled here.
				currentPanel.setEnabled(true);
			}
			panelLine.revalidate();
			panelLine.repaint();
		}
	}

	/**
	 * It modifies the available intervals for the single channel.
	 * 
	 * @param date
	 *            The full date with the time.
	 */
	public void updateDateTimeline(Date date) {
		this.date = date;

		// Each row asks for the channel it was built for, so hidden channels do not shift rows.
		for (int idx = 0; idx < timelineArray.size(); idx++) {

			timelineArray.get(idx).setListStorage(
					this.device.getStorageTimeline().getIntervals(rowChannels.get(idx),
							UtilitiesStorage.getDateNotTime(this.date),
							UtilitiesStorage.getDateInc(this.date, false)));
		}
	}

	/**
	 * It updates the cursor position.
	 * 
	 * @param date
	 *            The date of the position of the cursor.
	 */
	public void updateCursorTLFromDate(Date date) {
		panelLine.updateCursorFromDate(date);
	}

	/**
	 * It builds the constraints of the layout manager.
	 */
	private void buildConstraints(GridBagConstraints gbc, int gx, int gy,
			int gw, int gh, int wx, int wy, int fill, int anchor) {

		gbc.gridx = gx;
		gbc.gridy = gy;
		gbc.gridwidth = gw;
		gbc.gridheight = gh;
		gbc.weightx = wx;
		gbc.weighty = wy;
		gbc.fill = fill;
		gbc.anchor = anchor;
	}

	/**
	 * Initializes all the components of the time line.
	 */
	private void initComponentsTimeLine() {
		// panelLine must be created here before buildTimeline is called, because buildTimeline uses
		// it without a null check.
		panelLine = new TimeCursorPanel();

		RulerXPanel panelBottom = new RulerXPanel();
		RulerYPanel panelLeft = new RulerYPanel();

		GridBagLayout layout = new GridBagLayout();
		setLayout(layout);
		// Stacks the channel rows top to bottom inside the cursor panel.
		panelLine.setLayout(new BoxLayout(panelLine, BoxLayout.Y_AXIS));

		GridBagConstraints c = new GridBagConstraints();
		c.insets.top = 0;
		c.insets.bottom = 0;
		c.insets.left = 0;
		c.insets.right = 0;

		c.ipadx = 0;
		c.ipady = 0;

		// The left ruler spans both grid rows and stretches only vertically.
		buildConstraints(c, 0, 0, 1, 2, 0, 1, GridBagConstraints.VERTICAL,
				GridBagConstraints.NORTHWEST);
		layout.setConstraints(panelLeft, c);
		add(panelLeft);

		// Cell (1,0) sits above the line panel; it stretches only horizontally and takes no spare
		// height.
		buildConstraints(c, 1, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.NORTHWEST);

		layout.setConstraints(panelBottom, c);

		add(panelBottom);

		// The line panel takes all spare space in both directions.
		buildConstraints(c, 1, 1, 1, 1, 1, 1, GridBagConstraints.BOTH,
				GridBagConstraints.CENTER);

		layout.setConstraints(panelLine, c);
		add(panelLine);
	}

	private class RulerXPanel extends JPanel {
		// the y coordinate of time ruler
		private static final int yCoordinateRuler = 12;
		// the dim of vertical line of time ruler
		private static final int tickLength = 5;
		// the dim of font of time ruler
		private static final int dimFont = 12;
		// the height of ruler
		private static final int height = 20;

		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g;
			paintRulerX(g2, yCoordinateRuler);
			// The bottom border is at y 19, the last pixel row of the 20-pixel-high ruler.
			g2.draw(new Line2D.Float(0, height - 1, getWidth(), height - 1));
		}

		/**
		 * paint the ruler x
		 * 
		 * @param g2
		 *            - the graphics of panel
		 * @param y
		 *            - the y of root
		 */
		private void paintRulerX(Graphics2D g2, int y) {
			Font font = new Font("Serif", Font.PLAIN, dimFont);
			g2.setFont(font);
			FontMetrics metrics = g2.getFontMetrics(font);

			// calculating the first position of the "0" char
			float posX = ((float) UtilitiesStorage.timeToSecond(0, 0, 0) / SECONDS_PER_DAY)
					* getWidth();

			// the pixel position

			g2.drawString("0", posX, y);

			g2.draw(new Line2D.Float(posX, y, posX, y + tickLength));

			for (int idx = 1; idx < 24; idx++) {

				// Half the label width is subtracted so that labels 1 to 23 are centred on their
				// ticks.
				int dim = metrics.stringWidth(String.valueOf(idx)) / 2;

				posX = ((float) UtilitiesStorage.timeToSecond(idx, 0, 0) / SECONDS_PER_DAY)
						* getWidth();

				g2.drawString(String.valueOf(idx), posX - dim, y);

				g2.draw(new Line2D.Float(posX, y, posX, y + tickLength));

			}

			// "24" is right-aligned to the panel edge, and its tick is drawn at width - 1 so that
			// neither is clipped.
			int dim = metrics.stringWidth("24");

			posX = ((float) UtilitiesStorage.timeToSecond(24, 0, 0) / SECONDS_PER_DAY) * getWidth();

			// the pixel position
			g2.drawString("24", getWidth() - dim, y);
			g2.draw(new Line2D.Float(posX - 1, y, posX - 1, y + tickLength));

		}

		@Override
		public Dimension getPreferredSize() {
			// Preferred width 0; the width comes from the horizontal fill.
			return new Dimension(0, height);
		}
	}

	private class RulerYPanel extends JPanel {

		// the dim of font of ruler y
		private static final int dimFont = 12;
		// the start value of coordinate y
		private static final int ystart = 20;
		// the width of ruler
		private static final int width = 15;

		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g;

			paintRulerY(g2);
			// The right border starts at y 20, below the time ruler, and runs to the bottom.
			g2.draw(new Line2D.Float(width - 1, ystart, width - 1,
					getHeight()));
		}

		private void paintRulerY(Graphics2D g2) {
			Font font = new Font("Serif", Font.PLAIN, dimFont);
			g2.setFont(font);
			int y = ystart;
			int heightCurrent = ystart;
			if (timelineArray.size() != 0) {
				// Each row gets (height - 20) / rows pixels; for example, 120 high with 4 rows
				// gives 25. With no rows the default is kept and nothing is divided.
				heightCurrent = (getHeight() - ystart) / timelineArray.size();
			}

			for (int idx = 1; idx <= timelineArray.size(); idx++) {
				g2.drawString(String.valueOf(idx), 0, y + 10);
				y += heightCurrent;
			}
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(width, 0);
		}
	}

	private class StorageChangeListener implements ChangeListener {

		@Override
		public void stateChanged(ChangeEvent e) {

			// Any change in the model reloads every row for the currently selected date, using the
			// same row-to-channel mapping.
			for (int idx = 0; idx < timelineArray.size(); idx++) {
				timelineArray.get(idx).setListStorage(
						device.getStorageTimeline().getIntervals(rowChannels.get(idx),
								UtilitiesStorage.getDateNotTime(date),
								UtilitiesStorage.getDateInc(date, false)));
			}
		}

	}
}
